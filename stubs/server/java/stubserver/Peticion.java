// Stand-in for the account server (test and local use only): one request as the handlers see it —
// path (slashes collapsed, lower case), query parameters, headers, body and the account it names.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Peticion {

    final String metodo;
    final String destino;
    final String ruta;
    final String host;
    final String cuerpo;
    private final Map<String, String> parametros = new LinkedHashMap<>();
    private final Map<String, String> encabezados;

    /** encabezados: header names in lower case. */
    Peticion(String metodo, String destino, Map<String, String> encabezados, byte[] cuerpo) {
        this.metodo = metodo;
        this.destino = destino;
        this.encabezados = encabezados;
        this.cuerpo = new String(cuerpo, StandardCharsets.UTF_8);
        int interrogacion = destino.indexOf('?');
        String camino = interrogacion < 0 ? destino : destino.substring(0, interrogacion);
        String consulta = interrogacion < 0 ? "" : destino.substring(interrogacion + 1);
        // The retry host gives "//addbasket9.aspx": repeated slashes count as one.
        this.ruta = URLDecoder.decode(camino, StandardCharsets.UTF_8).replaceAll("/+", "/").toLowerCase(Locale.ROOT);
        String h = encabezado("host").trim().toLowerCase(Locale.ROOT);
        int dos = h.lastIndexOf(':');
        this.host = dos > 0 && !h.endsWith("]") ? h.substring(0, dos) : h;
        for (String par : consulta.split("&")) {
            if (par.isEmpty()) {
                continue;
            }
            int igual = par.indexOf('=');
            String clave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            parametros.putIfAbsent(URLDecoder.decode(clave, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                    URLDecoder.decode(valor, StandardCharsets.UTF_8));
        }
    }

    /** A query parameter (name case ignored), "" if absent. */
    String parametro(String nombre) {
        return parametros.getOrDefault(nombre.toLowerCase(Locale.ROOT), "");
    }

    /** A request header (name case ignored), "" if absent. */
    String encabezado(String nombre) {
        return encabezados.getOrDefault(nombre.toLowerCase(Locale.ROOT), "");
    }

    /** The account: parameter s when sent, else the first label of <sub>.cuentas-app.example. */
    String subdominio() {
        String s = parametro("s").trim();
        if (!s.isEmpty()) {
            return s;
        }
        if (host.endsWith(Server.DOMINIO)) {
            return host.substring(0, host.length() - Server.DOMINIO.length());
        }
        return "";
    }
}
