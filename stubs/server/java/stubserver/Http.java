// Stand-in for the account server (test and local use only): a minimal HTTP/1.1 server over TLS
// (JDK SSLServerSocket). One request per connection, every reply with Content-Length and
// "Connection: close". com.sun.net.httpserver cannot be used: it reads the retry host's request
// line "POST //addbasket9.aspx?..." as a URI with an authority and an empty path, and refuses it.
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

final class Http {

    interface Manejador {
        Respuesta responder(Peticion p) throws Exception;
    }

    private static final int MAXIMO_LINEA = 64 * 1024;

    private final SSLServerSocket socket;
    private final Manejador manejador;
    private final ExecutorService hilos = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });

    Http(SSLContext ssl, int puerto, Manejador manejador) throws IOException {
        this.manejador = manejador;
        socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubserver.ip", "127.0.0.1")), puerto), 50);
    }

    void iniciar() {
        hilos.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket cliente = socket.accept();
                    hilos.execute(() -> atender(cliente));
                } catch (IOException e) {
                    // Closed by detener(), or one failed accept: keep going while open.
                }
            }
        });
    }

    void detener() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        hilos.shutdownNow();
    }

    private void atender(Socket cliente) {
        try (cliente) {
            cliente.setSoTimeout(60000);
            InputStream entrada = new BufferedInputStream(cliente.getInputStream());
            OutputStream salida = new BufferedOutputStream(cliente.getOutputStream());
            String linea = leerLinea(entrada);
            if (linea == null || linea.isBlank()) {
                return;
            }
            String[] partes = linea.trim().split("\\s+");
            Map<String, String> encabezados = new LinkedHashMap<>();
            String l;
            while ((l = leerLinea(entrada)) != null && !l.isEmpty()) {
                int dos = l.indexOf(':');
                if (dos > 0) {
                    encabezados.put(l.substring(0, dos).trim().toLowerCase(Locale.ROOT), l.substring(dos + 1).trim());
                }
            }
            if (partes.length < 3) {
                escribir(salida, Respuesta.texto(400, "Peticion no valida"), true);
                return;
            }
            if ("100-continue".equalsIgnoreCase(encabezados.get("expect"))) {
                salida.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                salida.flush();
            }
            byte[] cuerpo = leerCuerpo(entrada, encabezados);
            Respuesta r;
            try {
                r = manejador.responder(new Peticion(partes[0], partes[1], encabezados, cuerpo));
            } catch (Exception e) {
                r = Respuesta.texto(500, "Error: " + e);
            }
            escribir(salida, r, !partes[0].equalsIgnoreCase("HEAD"));
        } catch (IOException e) {
            // The client went away or the TLS handshake failed: nothing to answer.
        }
    }

    private static byte[] leerCuerpo(InputStream entrada, Map<String, String> encabezados) throws IOException {
        if (encabezados.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
            while (true) {
                String tamano = leerLinea(entrada);
                if (tamano == null) {
                    throw new IOException("fin dentro del cuerpo");
                }
                int puntoYComa = tamano.indexOf(';');
                int n = Integer.parseInt((puntoYComa < 0 ? tamano : tamano.substring(0, puntoYComa)).trim(), 16);
                if (n == 0) {
                    // Trailer lines up to the blank one.
                    String t;
                    while ((t = leerLinea(entrada)) != null && !t.isEmpty()) {
                        // Ignored.
                    }
                    return cuerpo.toByteArray();
                }
                cuerpo.write(entrada.readNBytes(n));
                leerLinea(entrada);
            }
        }
        String largo = encabezados.get("content-length");
        if (largo != null && !largo.isBlank()) {
            return entrada.readNBytes(Integer.parseInt(largo.trim()));
        }
        return new byte[0];
    }

    /** A line in ISO-8859-1 without its CR LF; null at the end of the stream. */
    private static String leerLinea(InputStream entrada) throws IOException {
        ByteArrayOutputStream linea = new ByteArrayOutputStream();
        int b;
        while ((b = entrada.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (linea.size() >= MAXIMO_LINEA) {
                throw new IOException("linea demasiado larga");
            }
            linea.write(b);
        }
        if (b == -1 && linea.size() == 0) {
            return null;
        }
        String texto = linea.toString(StandardCharsets.ISO_8859_1);
        return texto.endsWith("\r") ? texto.substring(0, texto.length() - 1) : texto;
    }

    private static void escribir(OutputStream salida, Respuesta r, boolean conCuerpo) throws IOException {
        StringBuilder cabecera = new StringBuilder("HTTP/1.1 ").append(r.estado).append(' ').append(razon(r.estado)).append("\r\n");
        cabecera.append("Content-Type: ").append(r.tipo).append("\r\n");
        for (Map.Entry<String, String> e : r.encabezados.entrySet()) {
            cabecera.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        cabecera.append("Content-Length: ").append(r.cuerpo.length).append("\r\n");
        // Each connection carries only one request in this stub and is closed after the reply,
        // whereas HTTP/1.1 otherwise keeps a connection open for further requests; this header
        // tells the client not to reuse it.
        cabecera.append("Connection: close\r\n\r\n");
        salida.write(cabecera.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (conCuerpo) {
            salida.write(r.cuerpo);
        }
        salida.flush();
    }

    private static String razon(int estado) {
        switch (estado) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            // Any other status below 500 gets the reason phrase "Status" here rather than the
            // standard phrase for that code, so 500 and above all read "Internal Server Error";
            // clients still get the right status number.
            default: return estado >= 500 ? "Internal Server Error" : "Status";
        }
    }
}
