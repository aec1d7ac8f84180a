// Stand-in for the account server (test and local use only): a minimal JSON reader and writer for
// the bodies the app sends to addbasket9.aspx and the replies it parses.
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String texto;
    private int pos = 0;

    private Json(String texto) {
        this.texto = texto;
    }

    /**
     * Reads one JSON value: Map (objects, key order kept), List, String, BigDecimal, Boolean or
     * null. Throws IllegalArgumentException on malformed text.
     */
    static Object leer(String texto) {
        Json json = new Json(texto);
        json.espacios();
        Object valor = json.valor();
        json.espacios();
        if (json.pos != texto.length()) {
            throw new IllegalArgumentException("JSON: texto sobrante en " + json.pos);
        }
        return valor;
    }

    /** Writes a value built from Map, List, String, Number, Boolean and null; non-ASCII as \\u. */
    static String escribir(Object valor) {
        StringBuilder sb = new StringBuilder();
        escribir(sb, valor);
        return sb.toString();
    }

    /** An ordered object from key/value pairs. */
    static Map<String, Object> objeto(Object... pares) {
        Map<String, Object> mapa = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pares.length; i += 2) {
            mapa.put((String) pares[i], pares[i + 1]);
        }
        return mapa;
    }

    /** A value as plain text: null gives "", numbers keep their digits, nested values as JSON. */
    static String texto(Object valor) {
        if (valor == null) {
            return "";
        }
        if (valor instanceof BigDecimal) {
            return ((BigDecimal) valor).toPlainString();
        }
        if (valor instanceof String || valor instanceof Boolean || valor instanceof Number) {
            return valor.toString();
        }
        return escribir(valor);
    }

    private static void escribir(StringBuilder sb, Object valor) {
        if (valor == null) {
            sb.append("null");
        } else if (valor instanceof String) {
            cadena(sb, (String) valor);
        } else if (valor instanceof BigDecimal) {
            sb.append(((BigDecimal) valor).toPlainString());
        } else if (valor instanceof Number || valor instanceof Boolean) {
            sb.append(valor);
        } else if (valor instanceof Map) {
            sb.append('{');
            boolean primero = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet()) {
                if (!primero) {
                    sb.append(',');
                }
                primero = false;
                cadena(sb, String.valueOf(e.getKey()));
                sb.append(':');
                escribir(sb, e.getValue());
            }
            sb.append('}');
        } else if (valor instanceof List) {
            sb.append('[');
            boolean primero = true;
            for (Object o : (List<?>) valor) {
                if (!primero) {
                    sb.append(',');
                }
                primero = false;
                escribir(sb, o);
            }
            sb.append(']');
        } else {
            cadena(sb, valor.toString());
        }
    }

    private static void cadena(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                // The app reads replies with the platform charset, so only ASCII goes on the wire.
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    private Object valor() {
        if (pos >= texto.length()) {
            throw new IllegalArgumentException("JSON: fin inesperado");
        }
        char c = texto.charAt(pos);
        if (c == '{') {
            return objeto();
        } else if (c == '[') {
            return arreglo();
        } else if (c == '"') {
            return cadena();
        } else if (texto.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        } else if (texto.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        } else if (texto.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        return numero();
    }

    private Map<String, Object> objeto() {
        Map<String, Object> mapa = new LinkedHashMap<>();
        pos++;
        espacios();
        if (pos < texto.length() && texto.charAt(pos) == '}') {
            pos++;
            return mapa;
        }
        while (true) {
            espacios();
            String clave = cadena();
            espacios();
            esperar(':');
            espacios();
            mapa.put(clave, valor());
            espacios();
            if (pos < texto.length() && texto.charAt(pos) == ',') {
                pos++;
                continue;
            }
            esperar('}');
            return mapa;
        }
    }

    private List<Object> arreglo() {
        List<Object> lista = new ArrayList<>();
        pos++;
        espacios();
        if (pos < texto.length() && texto.charAt(pos) == ']') {
            pos++;
            return lista;
        }
        while (true) {
            espacios();
            lista.add(valor());
            espacios();
            if (pos < texto.length() && texto.charAt(pos) == ',') {
                pos++;
                continue;
            }
            esperar(']');
            return lista;
        }
    }

    private String cadena() {
        esperar('"');
        StringBuilder sb = new StringBuilder();
        while (pos < texto.length()) {
            char c = texto.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // An escape letter other than b, f, n, r, t or u is kept as the letter itself, so "\q"
            // reads as "q", where standard JSON rejects the text.
            char e = texto.charAt(pos++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(texto.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: sb.append(e);
            }
        }
        throw new IllegalArgumentException("JSON: cadena sin cerrar");
    }

    private BigDecimal numero() {
        int inicio = pos;
        // Any run of sign, digit, point and exponent characters goes to BigDecimal, so forms that
        // JSON does not allow, such as "+1" or "01", are read here as numbers.
        while (pos < texto.length() && "+-0123456789.eE".indexOf(texto.charAt(pos)) >= 0) {
            pos++;
        }
        if (inicio == pos) {
            throw new IllegalArgumentException("JSON: valor no valido en " + pos);
        }
        return new BigDecimal(texto.substring(inicio, pos));
    }

    private void esperar(char c) {
        if (pos >= texto.length() || texto.charAt(pos) != c) {
            throw new IllegalArgumentException("JSON: se esperaba '" + c + "' en " + pos);
        }
        pos++;
    }

    private void espacios() {
        while (pos < texto.length() && Character.isWhitespace(texto.charAt(pos))) {
            pos++;
        }
    }
}
