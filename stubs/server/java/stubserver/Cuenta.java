// Stand-in for the account server (test and local use only): one account (subdomain) with its
// users and tables, and the reader of the plain-text seed file (format described in seed.txt).
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Cuenta {

    /** What the seed file holds. */
    static final class Semilla {
        int version = 0;
        final List<String> demos = new ArrayList<>();
        final Map<String, Cuenta> cuentas = new LinkedHashMap<>();
    }

    final String subdominio;
    String empresa = "";
    /** Tables in seed order; names starting with "_" stay in the stand-in. */
    final Map<String, Tabla> tablas = new LinkedHashMap<>();

    Cuenta(String subdominio) {
        this.subdominio = subdominio;
    }

    /** The table, created empty (columns added as rows come) if the account has none yet. */
    Tabla tabla(String nombre) {
        return tablas.computeIfAbsent(nombre, n -> new Tabla(n, List.of()));
    }

    /** The user row of _usuarios with this e-mail (case ignored), or null. */
    List<String> usuario(String email) {
        Tabla usuarios = tabla("_usuarios");
        for (List<String> fila : usuarios.filas) {
            if (email != null && usuarios.valor(fila, "email").equalsIgnoreCase(email.trim())) {
                return fila;
            }
        }
        return null;
    }

    Cuenta copia(String otroSubdominio) {
        Cuenta c = new Cuenta(otroSubdominio);
        c.empresa = empresa;
        for (Tabla t : tablas.values()) {
            c.tablas.put(t.nombre, t.copia());
        }
        return c;
    }

    static Semilla leer(Path archivo) throws IOException {
        Semilla semilla = new Semilla();
        Cuenta cuenta = null;
        Tabla tabla = null;
        int numero = 0;
        for (String linea : Files.readAllLines(archivo, StandardCharsets.UTF_8)) {
            numero++;
            String l = linea.strip();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] partes = l.split("\\s+", 2);
            String palabra = partes[0].toLowerCase(Locale.ROOT);
            String resto = partes.length > 1 ? partes[1] : "";
            if (palabra.equals("version")) {
                semilla.version = Integer.parseInt(resto.trim());
            } else if (palabra.equals("demos")) {
                semilla.demos.addAll(Arrays.asList(resto.trim().toLowerCase(Locale.ROOT).split("\\s+")));
            } else if (palabra.equals("account")) {
                cuenta = new Cuenta(resto.trim().toLowerCase(Locale.ROOT));
                semilla.cuentas.put(cuenta.subdominio, cuenta);
                tabla = null;
            } else if (palabra.equals("empresa") && cuenta != null && tabla == null) {
                cuenta.empresa = resto.trim();
            } else if (palabra.equals("table") && cuenta != null) {
                String[] t = resto.trim().split("\\s+", 2);
                tabla = new Tabla(t[0], t.length > 1 ? valores(t[1]) : List.of());
                cuenta.tablas.put(tabla.nombre, tabla);
            } else if (tabla != null) {
                List<String> fila = valores(l);
                if (fila.size() != tabla.columnas.size()) {
                    throw new IOException(archivo + ":" + numero + ": " + fila.size() + " valores para "
                            + tabla.columnas.size() + " columnas de " + tabla.nombre);
                }
                tabla.filas.add(new ArrayList<>(fila));
            } else {
                throw new IOException(archivo + ":" + numero + ": linea no reconocida");
            }
        }
        return semilla;
    }

    /** Splits on "|"; "\|" is a literal bar and "\\" a backslash. Values are trimmed. */
    private static List<String> valores(String linea) {
        List<String> lista = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < linea.length(); i++) {
            char c = linea.charAt(i);
            if (c == '\\' && i + 1 < linea.length()) {
                sb.append(linea.charAt(++i));
            } else if (c == '|') {
                lista.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        lista.add(sb.toString().trim());
        return lista;
    }
}
