/*
 * Nested Mobile record pairs a type string with a numeric code.
 */
package net.dortalia.android.json;

import androidx.annotation.Keep;

@SuppressWarnings("RedundantSuppression")
@Keep
public class JsonApp {

    @Keep
    public static class Mobile {
        public String type = "";
        public int codigo = 0;
    }


}
