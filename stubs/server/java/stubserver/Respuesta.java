// Stand-in for the account server (test and local use only): a reply — status, type, body bytes
// (sent with their real Content-Length) and any extra headers.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Respuesta {

    final int estado;
    final String tipo;
    final byte[] cuerpo;
    final Map<String, String> encabezados = new LinkedHashMap<>();

    Respuesta(int estado, String tipo, byte[] cuerpo) {
        this.estado = estado;
        this.tipo = tipo;
        this.cuerpo = cuerpo;
    }

    static Respuesta texto(int estado, String texto) {
        return new Respuesta(estado, "text/plain; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
    }

    static Respuesta json(Object valor) {
        return new Respuesta(200, "application/json; charset=utf-8", Json.escribir(valor).getBytes(StandardCharsets.UTF_8));
    }
}
