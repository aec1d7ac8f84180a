// Stand-in for the account server (test and local use only): one table of an account, rows of
// text values in column order, as the app's account database holds them.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Tabla {

    final String nombre;
    final List<String> columnas = new ArrayList<>();
    final List<List<String>> filas = new ArrayList<>();

    Tabla(String nombre, List<String> columnas) {
        this.nombre = nombre;
        this.columnas.addAll(columnas);
    }

    /** Adds the column if missing (existing rows get ""), returns its index. */
    int columna(String columna) {
        int i = columnas.indexOf(columna);
        if (i < 0) {
            columnas.add(columna);
            for (List<String> fila : filas) {
                fila.add("");
            }
            i = columnas.size() - 1;
        }
        return i;
    }

    String valor(List<String> fila, String columna) {
        int i = columnas.indexOf(columna);
        return (i < 0 || i >= fila.size() || fila.get(i) == null) ? "" : fila.get(i);
    }

    double numero(List<String> fila, String columna) {
        try {
            return Double.parseDouble(valor(fila, columna).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void poner(List<String> fila, String columna, String valor) {
        fila.set(columna(columna), valor == null ? "" : valor);
    }

    /** Appends a row from column/value pairs; unknown columns are added. Returns the stored row. */
    List<String> agregar(Map<String, String> valores) {
        List<String> fila = new ArrayList<>();
        for (int k = 0; k < columnas.size(); k++) {
            fila.add("");
        }
        filas.add(fila);
        cambiar(fila, valores);
        return fila;
    }

    void cambiar(List<String> fila, Map<String, String> valores) {
        for (Map.Entry<String, String> e : valores.entrySet()) {
            poner(fila, e.getKey(), e.getValue());
        }
    }

    List<String> buscar(String columna, String valor) {
        for (List<String> fila : filas) {
            if (valor(fila, columna).equals(valor)) {
                return fila;
            }
        }
        return null;
    }

    List<List<String>> todas(String columna, String valor) {
        List<List<String>> lista = new ArrayList<>();
        for (List<String> fila : filas) {
            if (valor(fila, columna).equals(valor)) {
                lista.add(fila);
            }
        }
        return lista;
    }

    /** Highest whole number in the column plus one (1 for an empty table). */
    long siguienteId(String columna) {
        long max = 0;
        for (List<String> fila : filas) {
            max = Math.max(max, (long) numero(fila, columna));
        }
        return max + 1;
    }

    Map<String, String> mapa(List<String> fila) {
        Map<String, String> mapa = new LinkedHashMap<>();
        for (String c : columnas) {
            mapa.put(c, valor(fila, c));
        }
        return mapa;
    }

    Tabla copia() {
        Tabla t = new Tabla(nombre, columnas);
        for (List<String> fila : filas) {
            t.filas.add(new ArrayList<>(fila));
        }
        return t;
    }
}
