/*
 * Nested fotos record holds a product photo id and its photo, icon and catalogue URLs, all
 * starting as zero or empty.
 */
package net.dortalia.android.json;

import androidx.annotation.Keep;

@SuppressWarnings("RedundantSuppression")
@Keep
public class JsonProductosFotos {

    @Keep
    public static class fotos {
        public long idproductofoto = 0;
        public String urlfoto = "";
        public String urlicono = "";
        public String urlcatalogo = "";
    }

}
