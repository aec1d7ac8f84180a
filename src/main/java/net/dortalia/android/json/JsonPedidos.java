/*
 * Carries one order's fields: company and order ids, status text and colours, the total, and
 * search state. No field has a default, so strings start null and numbers zero. @Keep stops code
 * shrinking from removing or renaming them.
 */
package net.dortalia.android.json;

import androidx.annotation.Keep;

@SuppressWarnings({"RedundantSuppression", "unused"})
@Keep
public class JsonPedidos {

    @Keep
    public static class Datos {
        public String usuario;
        public long idempresa;
        public long idpedido;
        public String fecha;
        public String estatus;
        public String estatussiguiente;
        public String textoColor;
        public String backgroundColor;
        public String estatusfecha;
        public String estatusObservacion;
        public int idestatus;
        public String idsession;
        public String totalconiva;
        public String palabrabuscada;
        public String nombre;
        public boolean buscando;
    }

}
