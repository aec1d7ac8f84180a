// Stand-in for the account server (test and local use only): the sync exchanges of the app's
// SynchServices — the data download (/data/data13.gz, /data/Default13.aspx) and the uploads
// (/addbasket9.aspx?tipoenvio=...), kept in the account's in-memory tables.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Sincronizacion {

    /** Separators of the download text (SynchServices.DownloadFiles). */
    static final char TABLA = '\u00b8';
    static final char NOMBRE = '\u2591';
    static final char FILA = '\u02ac';
    static final char VALOR = '\u025f';

    static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    /** Order states shown by pedidos_json: id, name, next state, text colour, background. */
    static final String[][] ESTADOS = {
            {"1", "Pendiente", "En proceso", "#5D4037", "#FFF3CD"},
            {"2", "En proceso", "Despachado", "#0C5460", "#D1ECF1"},
            {"3", "Anulado", "", "#721C24", "#F8D7DA"},
            {"5", "Despachado", "Entregado", "#155724", "#D4EDDA"},
            {"6", "Entregado", "", "#FFFFFF", "#2E7D32"},
    };

    /** Who sent a sync request: the account and the user row, or the error text to answer. */
    static final class Sesion {
        Cuenta cuenta;
        List<String> usuario;
        String error;
    }

    private final Server servidor;

    Sincronizacion(Server servidor) {
        this.servidor = servidor;
    }

    /** Checks the headers ce/cp against the account's users. */
    Sesion autenticar(Peticion p) {
        Sesion s = new Sesion();
        s.cuenta = servidor.cuenta(p.subdominio());
        if (s.cuenta == null) {
            s.error = "Error: La cuenta " + p.subdominio() + " no existe";
            return s;
        }
        List<String> usuario = s.cuenta.usuario(p.encabezado("ce"));
        Tabla usuarios = s.cuenta.tabla("_usuarios");
        if (usuario == null || !usuarios.valor(usuario, "password").equals(p.encabezado("cp"))) {
            s.error = "Error: Usuario o clave incorrectos";
            return s;
        }
        s.usuario = usuario;
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // Download

    Respuesta descargar(Peticion p, boolean comprimido) throws Exception {
        Sesion s = autenticar(p);
        String texto = s.error != null ? s.error : datos(s, p.subdominio(), p.encabezado("ce"));
        if (!comprimido) {
            return new Respuesta(200, "text/plain; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
        }
        // The app inflates the body itself and then inflates the saved file again (GZip.java).
        Respuesta r = new Respuesta(200, "application/x-gzip", Documentos.gzipDoble(texto));
        r.encabezados.put("Content-Encoding", "gzip");
        return r;
    }

    /** The download text: the setup segment, then every account table as delete + insert. */
    String datos(Sesion s, String nombre, String email) {
        Cuenta c = s.cuenta;
        Tabla usuarios = c.tabla("_usuarios");
        StringBuilder sb = new StringBuilder();
        segmento(sb, "setup", "update cuentas set idcuenta=" + entero(usuarios.valor(s.usuario, "idusuario"))
                + ", empresa=" + sql(c.empresa)
                + ", nombre=" + sql(usuarios.valor(s.usuario, "nombre"))
                + ", apellido=" + sql(usuarios.valor(s.usuario, "apellido"))
                + ", perfil=" + sql(usuarios.valor(s.usuario, "perfil").toLowerCase(Locale.ROOT))
                + ", fecha=" + sql(LocalDateTime.now().format(FECHA_HORA))
                + " where subdominio=" + sql(nombre) + " and email=" + sql(email));

        actualizarStockProductos(c);
        for (Tabla t : c.tablas.values()) {
            if (!t.nombre.startsWith("_") && !t.nombre.equals("credito")) {
                tabla(sb, nombre, t);
            }
        }
        tabla(sb, nombre, credito(c));
        // Tables the app fills and sends but never empties itself.
        segmento(sb, nombre, "delete from locations");
        segmento(sb, nombre, "delete from empresas_contactos_del");
        segmento(sb, nombre, "delete from empresas_sucursales_del");
        return sb.toString();
    }

    private static void tabla(StringBuilder sb, String nombre, Tabla t) {
        segmento(sb, nombre, "delete from " + t.nombre);
        if (t.filas.isEmpty()) {
            return;
        }
        StringBuilder insert = new StringBuilder("insert into ").append(t.nombre).append(" (")
                .append(String.join(", ", t.columnas)).append(") values (");
        for (int i = 0; i < t.columnas.size(); i++) {
            insert.append(i == 0 ? "?" : ",?");
        }
        insert.append(')');
        for (List<String> fila : t.filas) {
            insert.append(FILA);
            for (int i = 0; i < t.columnas.size(); i++) {
                if (i > 0) {
                    insert.append(VALOR);
                }
                insert.append(limpiar(t.valor(fila, t.columnas.get(i))));
            }
        }
        segmento(sb, nombre, insert.toString());
    }

    /** name░sql¸ — the text ends with the separator so the app's trailing newline is a blank segment. */
    private static void segmento(StringBuilder sb, String nombre, String sql) {
        sb.append(limpiar(nombre)).append(NOMBRE).append(sql).append(TABLA);
    }

    /** Separators and line breaks cannot travel inside a value. */
    static String limpiar(String valor) {
        StringBuilder sb = new StringBuilder(valor.length());
        for (char c : valor.toCharArray()) {
            sb.append(c == TABLA || c == NOMBRE || c == FILA || c == VALOR || c == '\r' || c == '\n' ? ' ' : c);
        }
        return sb.toString();
    }

    private static String sql(String valor) {
        return "'" + limpiar(valor).replace("'", "''") + "'";
    }

    private static long entero(String valor) {
        try {
            return (long) Double.parseDouble(valor.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** productos.stock is the sum of the product's productos_stock rows. */
    private static void actualizarStockProductos(Cuenta c) {
        if (!c.tablas.containsKey("productos") || !c.tablas.containsKey("productos_stock")) {
            return;
        }
        Tabla productos = c.tabla("productos");
        Tabla stock = c.tabla("productos_stock");
        for (List<String> p : productos.filas) {
            List<List<String>> filas = stock.todas("idproducto", productos.valor(p, "idproducto"));
            if (!filas.isEmpty()) {
                double total = 0;
                for (List<String> f : filas) {
                    total += stock.numero(f, "stock");
                }
                productos.poner(p, "stock", numero(total));
            }
        }
    }

    /** credito: per client, the open orders (states 1, 2, 5) in the base currency. */
    private static Tabla credito(Cuenta c) {
        Tabla pedidos = c.tabla("_pedidos");
        Map<String, Double> montos = new LinkedHashMap<>();
        for (List<String> p : pedidos.filas) {
            String estado = pedidos.valor(p, "idestatus");
            if (estado.equals("1") || estado.equals("2") || estado.equals("5")) {
                double tasa = pedidos.numero(p, "rate");
                double monto = pedidos.numero(p, "total") / (tasa > 0 ? tasa : 1);
                montos.merge(pedidos.valor(p, "idempresa"), monto, Double::sum);
            }
        }
        Tabla credito = new Tabla("credito", List.of("idempresa", "monto_pedidos"));
        for (Map.Entry<String, Double> e : montos.entrySet()) {
            credito.agregar(Map.of("idempresa", e.getKey(), "monto_pedidos", numero(redondear(e.getValue()))));
        }
        return credito;
    }

    // ------------------------------------------------------------------------------------------
    // Uploads

    Respuesta subir(Peticion p) {
        String tipo = p.parametro("tipoenvio").toLowerCase(Locale.ROOT);
        Sesion s = autenticar(p);
        if (s.error != null) {
            return Respuesta.json(List.of(resultado(0, true, s.error, "")));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        if (!p.cuerpo.isBlank()) {
            Object leido = Json.leer(p.cuerpo);
            if (!(leido instanceof List)) {
                return Respuesta.json(List.of(resultado(0, true, "Error: se esperaba una lista JSON", "")));
            }
            for (Object o : (List<?>) leido) {
                if (o instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) o;
                    items.add(m);
                }
            }
        }
        String idusuario = s.cuenta.tabla("_usuarios").valor(s.usuario, "idusuario");
        switch (tipo) {
            case "empresa":
                return Respuesta.json(empresas(s.cuenta, idusuario, items));
            case "sucursales":
                return Respuesta.json(sucursales(s.cuenta, items));
            case "saldo":
                return Respuesta.json(saldos(s.cuenta, items));
            case "contactos":
                return Respuesta.json(contactos(s.cuenta, items));
            case "contactos_delete":
                return Respuesta.json(borrar(s.cuenta, "empresas_contactos", "idcontacto", items));
            case "sucursales_delete":
                return Respuesta.json(borrar(s.cuenta, "empresas_sucursales", "idempresasucursal", items));
            case "cesta":
                return Respuesta.json(cestas(s.cuenta, idusuario, items));
            case "vendedor":
            case "internet":
            case "gerencia":
                return Respuesta.json(pedidos(s.cuenta, idusuario, tipo, items));
            case "eliminar_solicitados":
                return Respuesta.json(eliminarSolicitados(s.cuenta, items));
            case "solicitaragotados":
                return Respuesta.json(guardar(s.cuenta, "_solicitados", "idsolicitado", items));
            case "notasnuevas":
                return Respuesta.json(notas(s.cuenta, items));
            case "cobro":
                return Respuesta.json(cobros(s.cuenta, items));
            case "visita":
                return Respuesta.json(visitas(s.cuenta, items));
            case "locations":
                return Respuesta.json(guardar(s.cuenta, "_locations", null, items));
            case "cerrar_cestas":
                return Respuesta.json(List.of());
            default:
                return Respuesta.json(List.of(resultado(0, true, "Error: tipoenvio desconocido: " + tipo, "")));
        }
    }

    /** One JsonResult item; the app needs all four keys. */
    static Map<String, Object> resultado(long id, boolean error, String mensaje, String stack) {
        return Json.objeto("id", id, "tieneError", error, "message", mensaje, "stack", stack);
    }

    private static String t(Map<String, Object> m, String clave) {
        return Json.texto(m.get(clave));
    }

    private static long id(Map<String, Object> m, String clave) {
        return entero(t(m, clave));
    }

    /** New clients get a server id and code; edited ones are changed. Answer: idempresaapp/idempresa pairs. */
    private List<Object> empresas(Cuenta c, String idusuario, List<Map<String, Object>> items) {
        Tabla empresas = c.tabla("empresas");
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            long idApp = id(m, "idempresa");
            boolean nueva = Boolean.parseBoolean(t(m, "esnueva")) || t(m, "tipoenvio").equals("empresa_nueva");
            List<String> fila = nueva ? null : empresas.buscar("idempresa", String.valueOf(idApp));
            long idServidor;
            Map<String, String> v = new LinkedHashMap<>();
            if (fila == null) {
                idServidor = nueva ? empresas.siguienteId("idempresa") : idApp;
                v.put("idempresa", String.valueOf(idServidor));
                v.put("idvendedor", idusuario);
                v.put("codigoempresa", String.format("C%04d", idServidor));
                v.put("bloqueo", "0");
                v.put("ultimavisita", "");
                v.put("diascredito", "0");
                v.put("montocredito", "0");
                v.put("descuento_global", "");
            } else {
                idServidor = idApp;
            }
            v.put("rif", t(m, "rif"));
            v.put("nombre", t(m, "nombre"));
            v.put("comercial", t(m, "comercial"));
            v.put("telefono", t(m, "telefonos"));
            v.put("direccion", t(m, "direccionfiscal"));
            v.put("contacto", t(m, "contacto"));
            v.put("precio", t(m, "tipocliente"));
            v.put("map_latlong", t(m, "mapa"));
            v.put("map_zoom", t(m, "mapazoom"));
            v.put("direcciondespacho", t(m, "direcciondespacho"));
            v.put("email", t(m, "email"));
            v.put("esnuevo", "0");
            v.put("contribuyente", t(m, "escontribuyente"));
            v.put("idzona", t(m, "idzona"));
            v.put("idsegmento", t(m, "idsegmento"));
            v.put("dias_semana", t(m, "diasemana"));
            v.put("frecuencia", t(m, "frecuencia"));
            if (fila == null) {
                empresas.agregar(v);
            } else {
                empresas.cambiar(fila, v);
            }
            respuesta.add(Json.objeto("idempresaapp", idApp, "idempresa", idServidor));
        }
        return respuesta;
    }

    /** Branches: accion 1 = new (server id), 2 = edited. Answer: idempresaapp/idempresa pairs. */
    private List<Object> sucursales(Cuenta c, List<Map<String, Object>> items) {
        Tabla sucursales = c.tabla("empresas_sucursales");
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            long idApp = id(m, "idempresasucursal");
            List<String> fila = t(m, "accion").equals("2") ? sucursales.buscar("idempresasucursal", String.valueOf(idApp)) : null;
            long idServidor = fila != null ? idApp : sucursales.siguienteId("idempresasucursal");
            Map<String, String> v = new LinkedHashMap<>();
            v.put("idempresasucursal", String.valueOf(idServidor));
            v.put("idempresa", t(m, "idempresa"));
            v.put("direccion", t(m, "direccion"));
            v.put("contacto", t(m, "contacto"));
            v.put("map_latlong", t(m, "map_latlong"));
            v.put("map_zoom", t(m, "map_zoom"));
            v.put("observaciones", t(m, "observaciones"));
            v.put("nombre_sucursal", t(m, "nombre"));
            v.put("accion", "0");
            if (fila == null) {
                sucursales.agregar(v);
            } else {
                sucursales.cambiar(fila, v);
            }
            respuesta.add(Json.objeto("idempresaapp", idApp, "idempresa", idServidor));
        }
        return respuesta;
    }

    /** Credit ledger rows; the app cannot match an id, so the answer carries id 0. */
    private List<Object> saldos(Cuenta c, List<Map<String, Object>> items) {
        Tabla saldos = c.tabla("empresas_saldos");
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            Map<String, String> v = new LinkedHashMap<>();
            v.put("idempresasaldo", String.valueOf(saldos.siguienteId("idempresasaldo")));
            v.put("idempresa", t(m, "idempresa"));
            v.put("fecha", t(m, "fecha"));
            v.put("saldo_abono", t(m, "saldoAbono"));
            v.put("saldo_usado", t(m, "saldoUsado"));
            v.put("moneda", t(m, "currency"));
            v.put("observaciones", t(m, "observaciones"));
            v.put("nuevo", "0");
            saldos.agregar(v);
            respuesta.add(resultado(0, false, "", ""));
        }
        return respuesta;
    }

    /** Contacts: accion 1 = new (server id), 2 = edited; the app then empties its table. */
    private List<Object> contactos(Cuenta c, List<Map<String, Object>> items) {
        Tabla contactos = c.tabla("empresas_contactos");
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            long idApp = id(m, "idcontacto");
            List<String> fila = t(m, "accion").equals("2") ? contactos.buscar("idcontacto", String.valueOf(idApp)) : null;
            long idServidor = fila != null ? idApp : contactos.siguienteId("idcontacto");
            Map<String, String> v = new LinkedHashMap<>();
            v.put("idcontacto", String.valueOf(idServidor));
            v.put("idempresa", t(m, "idempresa"));
            v.put("nombre", t(m, "nombre"));
            v.put("apellido", t(m, "apellido"));
            v.put("telefono", t(m, "telefono"));
            v.put("celular", t(m, "movil"));
            v.put("email1", t(m, "email"));
            v.put("cargo", t(m, "cargo"));
            v.put("sexo", t(m, "sexo").equals("true") ? "1" : t(m, "sexo").equals("false") ? "0" : t(m, "sexo"));
            v.put("accion", "0");
            if (fila == null) {
                contactos.agregar(v);
            } else {
                contactos.cambiar(fila, v);
            }
            respuesta.add(resultado(idServidor, false, "", ""));
        }
        return respuesta;
    }

    private List<Object> borrar(Cuenta c, String tabla, String columna, List<Map<String, Object>> items) {
        Tabla t = c.tabla(tabla);
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            String id = String.valueOf(id(m, columna));
            t.filas.removeIf(f -> t.valor(f, columna).equals(id) && t.valor(f, "idempresa").equals(String.valueOf(id(m, "idempresa"))));
            respuesta.add(resultado(entero(id), false, "", ""));
        }
        return respuesta;
    }

    /**
     * Order lines. Every line is checked against the server's stock first; the first line asking
     * more than there is, or for a blocked client, rejects the whole upload with the message
     * Cuentas parses (so the app keeps its baskets); otherwise the lines are kept and the stock
     * goes down.
     */
    private List<Object> cestas(Cuenta c, String idusuario, List<Map<String, Object>> items) {
        Tabla lineas = c.tabla("_pedidos_lineas");
        // Lines sent again replace the earlier copy, whose stock is given back first.
        List<List<String>> repetidas = new ArrayList<>();
        for (Map<String, Object> m : items) {
            for (List<String> f : lineas.todas("idcesta", t(m, "idcesta"))) {
                if (lineas.valor(f, "idsession").equals(t(m, "idsession"))) {
                    repetidas.add(f);
                }
            }
        }
        Map<String, Double> reserva = new LinkedHashMap<>();
        for (List<String> f : repetidas) {
            reserva.merge(clave(lineas.valor(f, "idproducto"), lineas.valor(f, "idalmacen")), -base(c, lineas.mapa(f)), Double::sum);
        }
        for (Map<String, Object> m : items) {
            String error = revisarCliente(c, m);
            if (error == null) {
                error = revisarStock(c, m, reserva);
            }
            if (error != null) {
                return List.of(resultado(id(m, "idcesta"), true, error, t(m, "idsession")));
            }
        }
        for (List<String> f : repetidas) {
            moverStock(c, lineas.valor(f, "idproducto"), lineas.valor(f, "idalmacen"), base(c, lineas.mapa(f)));
            lineas.filas.remove(f);
        }
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            Map<String, String> v = new LinkedHashMap<>();
            for (String k : List.of("idcesta", "idsession", "idempresa", "idalmacen", "idempaque", "idproducto",
                    "cantidad", "fecha", "descuento", "precio", "moneda", "rate", "tipoPrecio")) {
                v.put(k, t(m, k));
            }
            v.put("idusuario", idusuario);
            lineas.agregar(v);
            moverStock(c, t(m, "idproducto"), t(m, "idalmacen"), -base(c, v));
            respuesta.add(resultado(id(m, "idcesta"), false, "", t(m, "idsession")));
        }
        return respuesta;
    }

    private static String clave(String idproducto, String idalmacen) {
        return entero(idproducto) + "/" + entero(idalmacen);
    }

    /** null unless the line's client is blocked (empresas.bloqueo = 1), else the error text. */
    private static String revisarCliente(Cuenta c, Map<String, Object> m) {
        Tabla empresas = c.tabla("empresas");
        List<String> empresa = empresas.buscar("idempresa", String.valueOf(id(m, "idempresa")));
        if (empresa == null || !empresas.valor(empresa, "bloqueo").equals("1")) {
            return null;
        }
        return "Error: Pedido #" + t(m, "idsession") + " rechazado, el cliente (" + empresas.valor(empresa, "codigoempresa")
                + ") esta bloqueado.";
    }

    /** null if the line fits in the stock left (after the lines before it), else the error text. */
    private String revisarStock(Cuenta c, Map<String, Object> m, Map<String, Double> reserva) {
        String idsession = t(m, "idsession");
        Tabla productos = c.tabla("productos");
        List<String> producto = productos.buscar("idproducto", String.valueOf(id(m, "idproducto")));
        if (producto == null) {
            return "Error: Pedido #" + idsession + " el producto (" + id(m, "idproducto") + ") esta descontinuado.";
        }
        String codigo = productos.valor(producto, "codigoproducto");
        Tabla stock = c.tabla("productos_stock");
        List<List<String>> filas = stock.todas("idproducto", productos.valor(producto, "idproducto"));
        if (filas.isEmpty()) {
            // A product without stock rows is not counted.
            return null;
        }
        long idalmacen = id(m, "idalmacen");
        double disponible = 0;
        for (List<String> f : filas) {
            if (idalmacen == 0 || entero(stock.valor(f, "idalmacen")) == idalmacen) {
                disponible += stock.numero(f, "stock");
            }
        }
        String k = clave(t(m, "idproducto"), t(m, "idalmacen"));
        disponible -= reserva.getOrDefault(k, 0.0);
        Map<String, String> linea = new LinkedHashMap<>();
        linea.put("idproducto", t(m, "idproducto"));
        linea.put("idempaque", t(m, "idempaque"));
        linea.put("cantidad", t(m, "cantidad"));
        double pedida = base(c, linea);
        if (pedida <= disponible + 1e-9) {
            reserva.merge(k, pedida, Double::sum);
            return null;
        }
        double enEmpaque = aEmpaque(c, linea, disponible);
        if (!productos.valor(producto, "variable3").equals("1")) {
            enEmpaque = Math.floor(enEmpaque + 1e-9);
        }
        if (enEmpaque <= 0) {
            return "Error: Pedido #" + idsession + " el producto (" + codigo + ") esta agotado.";
        }
        return "Error: Pedido #" + idsession + " supera la cantidad disponible del producto (" + codigo + ") solo hay "
                + numero(enEmpaque) + " " + nombreEmpaque(c, linea) + ".";
    }

    /** A line's quantity in the product's stock unit (its main packaging). */
    static double base(Cuenta c, Map<String, String> linea) {
        double cantidad = numero(linea.get("cantidad"));
        String idproducto = String.valueOf(entero(linea.get("idproducto")));
        long idempaque = entero(linea.get("idempaque"));
        if (idempaque == 9999) {
            Tabla productos = c.tabla("productos");
            List<String> p = productos.buscar("idproducto", idproducto);
            double unidades = p == null ? 1 : productos.numero(p, "unidades");
            return cantidad / (unidades > 0 ? unidades : 1);
        }
        List<String> e = empaque(c, idproducto, idempaque);
        if (e == null) {
            return cantidad;
        }
        Tabla empaques = c.tabla("productos_empaques");
        double equivalencia = empaques.numero(e, "equivalencia");
        if (equivalencia == 0) {
            equivalencia = 1;
        }
        return empaques.valor(e, "inversa").equals("1") ? cantidad / equivalencia : cantidad * equivalencia;
    }

    /** Stock units back into the line's packaging (as the app's getStock converts them). */
    private static double aEmpaque(Cuenta c, Map<String, String> linea, double base) {
        String idproducto = String.valueOf(entero(linea.get("idproducto")));
        long idempaque = entero(linea.get("idempaque"));
        if (idempaque == 9999) {
            Tabla productos = c.tabla("productos");
            List<String> p = productos.buscar("idproducto", idproducto);
            double unidades = p == null ? 1 : productos.numero(p, "unidades");
            return base * (unidades > 0 ? unidades : 1);
        }
        List<String> e = empaque(c, idproducto, idempaque);
        if (e == null) {
            return base;
        }
        Tabla empaques = c.tabla("productos_empaques");
        double equivalencia = empaques.numero(e, "equivalencia");
        if (equivalencia == 0) {
            equivalencia = 1;
        }
        return empaques.valor(e, "inversa").equals("1") ? base * equivalencia : base / equivalencia;
    }

    private static List<String> empaque(Cuenta c, String idproducto, long idempaque) {
        Tabla empaques = c.tabla("productos_empaques");
        for (List<String> f : empaques.todas("idproducto", idproducto)) {
            if (entero(empaques.valor(f, "idempaque")) == idempaque) {
                return f;
            }
        }
        return null;
    }

    private static String nombreEmpaque(Cuenta c, Map<String, String> linea) {
        long idempaque = entero(linea.get("idempaque"));
        if (idempaque == 9999) {
            return "UNIDAD";
        }
        if (idempaque == 0) {
            Tabla productos = c.tabla("productos");
            List<String> p = productos.buscar("idproducto", String.valueOf(entero(linea.get("idproducto"))));
            idempaque = p == null ? 0 : entero(productos.valor(p, "idempaque"));
        }
        Tabla empaques = c.tabla("empaques");
        List<String> e = empaques.buscar("idempaque", String.valueOf(idempaque));
        return e == null ? "UNIDAD" : empaques.valor(e, "empaque");
    }

    /** Adds (or with a negative amount takes) stock units; warehouse 0 spreads over the warehouses. */
    void moverStock(Cuenta c, String idproducto, String idalmacen, double cantidad) {
        Tabla stock = c.tabla("productos_stock");
        List<List<String>> filas = stock.todas("idproducto", String.valueOf(entero(idproducto)));
        if (filas.isEmpty()) {
            return;
        }
        long almacen = entero(idalmacen);
        if (almacen > 0) {
            for (List<String> f : filas) {
                if (entero(stock.valor(f, "idalmacen")) == almacen) {
                    stock.poner(f, "stock", numero(redondear(stock.numero(f, "stock") + cantidad)));
                    return;
                }
            }
        }
        double resto = cantidad;
        for (List<String> f : filas) {
            if (resto >= 0) {
                break;
            }
            double hay = stock.numero(f, "stock");
            double toma = Math.min(hay, -resto);
            if (toma > 0) {
                stock.poner(f, "stock", numero(redondear(hay - toma)));
                resto += toma;
            }
        }
        if (resto != 0) {
            List<String> f = filas.get(0);
            stock.poner(f, "stock", numero(redondear(stock.numero(f, "stock") + resto)));
        }
    }

    /** Orders: kept in _pedidos with state 1 (Pendiente); stack carries the idsession. */
    private List<Object> pedidos(Cuenta c, String idusuario, String tipo, List<Map<String, Object>> items) {
        Tabla pedidos = c.tabla("_pedidos");
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            String idsession = t(m, "idsession");
            List<String> fila = pedidos.buscar("idsession", idsession);
            Map<String, String> v = new LinkedHashMap<>();
            if (fila == null) {
                v.put("idpedido", String.valueOf(pedidos.siguienteId("idpedido")));
                v.put("idsession", idsession);
                v.put("idestatus", "1");
                v.put("estatusfecha", LocalDateTime.now(ZoneOffset.UTC).format(FECHA_HORA));
                v.put("estatusobservacion", "");
            }
            v.put("idempresa", t(m, "idempresa"));
            v.put("idusuario", idusuario);
            v.put("idalmacen", t(m, "idalmacen"));
            v.put("observaciones", t(m, "observaciones"));
            v.put("creditodias", t(m, "creditodias"));
            v.put("formapago", t(m, "formapago"));
            v.put("fecha", t(m, "fecha"));
            v.put("total", t(m, "total"));
            v.put("moneda", t(m, "moneda"));
            v.put("rate", t(m, "rate"));
            v.put("idempresasucursal", t(m, "idempresasucursal"));
            Object dg = m.get("descuentoglobal");
            if (dg instanceof Map) {
                v.put("porcentajedescuento", Json.texto(((Map<?, ?>) dg).get("porcentajedescuento")));
                v.put("descuentounico", Json.texto(((Map<?, ?>) dg).get("descuentounico")));
            }
            v.put("tipoenvio", tipo);
            if (fila == null) {
                fila = pedidos.agregar(v);
            } else {
                pedidos.cambiar(fila, v);
            }
            respuesta.add(resultado(entero(pedidos.valor(fila, "idpedido")), false, "Pedido #" + idsession + " recibido", idsession));
        }
        return respuesta;
    }

    /** Arrived-product notices the seller dismissed are removed. */
    private List<Object> eliminarSolicitados(Cuenta c, List<Map<String, Object>> items) {
        Tabla llegaron = c.tabla("llegaronproductos");
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            String idempresa = String.valueOf(id(m, "idempresa"));
            String idproducto = String.valueOf(id(m, "idproducto"));
            llegaron.filas.removeIf(f -> String.valueOf(entero(llegaron.valor(f, "idempresa"))).equals(idempresa)
                    && String.valueOf(entero(llegaron.valor(f, "idproducto"))).equals(idproducto));
            respuesta.add(resultado(entero(idproducto), false, "", ""));
        }
        return respuesta;
    }

    /** Keeps the objects as sent; the answer id is the value of columnaId (0 if none). */
    private List<Object> guardar(Cuenta c, String tabla, String columnaId, List<Map<String, Object>> items) {
        Tabla t = c.tabla(tabla);
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            Map<String, String> v = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                v.put(e.getKey(), Json.texto(e.getValue()));
            }
            t.agregar(v);
            respuesta.add(resultado(columnaId == null ? 0 : id(m, columnaId), false, "", ""));
        }
        return respuesta;
    }

    /**
     * Credit/debit notes made in the app become documents with a server id; stack is
     * "documento|idpedidofacturado sent", so the app moves its payments onto the new id.
     */
    private List<Object> notas(Cuenta c, List<Map<String, Object>> items) {
        Tabla documentos = c.tabla("pedidosxcobrar");
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            long nuevo = documentos.siguienteId("idpedidofacturado");
            String relacionado = String.valueOf(id(m, "idpedidofacturado"));
            List<String> factura = documentos.buscar("idpedidofacturado", relacionado);
            Map<String, String> v = new LinkedHashMap<>();
            v.put("idpedido", String.valueOf(documentos.siguienteId("idpedido")));
            v.put("idpedidofacturado", String.valueOf(nuevo));
            v.put("idempresa", t(m, "idempresa"));
            v.put("documento", t(m, "documento"));
            v.put("numero", t(m, "numero"));
            v.put("fecha", t(m, "fecha"));
            v.put("monto", t(m, "total"));
            v.put("abono", "0");
            v.put("formapago", "Contado");
            v.put("diascredito", "0");
            v.put("moneda", t(m, "moneda"));
            v.put("tipocambio", t(m, "rate"));
            v.put("nuevanota", "0");
            v.put("usado", "0");
            v.put("idsession", factura == null ? "" : documentos.valor(factura, "idsession"));
            v.put("idrelacionado", factura == null ? "0" : relacionado);
            documentos.agregar(v);
            respuesta.add(resultado(nuevo, false, "", t(m, "documento") + "|" + relacionado));
        }
        return respuesta;
    }

    /** Payments: kept in _cobros and added to the paid amount (abono) of their document, then used. */
    private List<Object> cobros(Cuenta c, List<Map<String, Object>> items) {
        Tabla documentos = c.tabla("pedidosxcobrar");
        Tabla cobros = c.tabla("_cobros");
        List<Object> respuesta = new ArrayList<>();
        for (Map<String, Object> m : items) {
            Map<String, String> v = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                v.put(e.getKey(), Json.texto(e.getValue()));
            }
            cobros.agregar(v);
            List<String> documento = null;
            for (List<String> f : documentos.todas("idpedidofacturado", String.valueOf(id(m, "idpedidofacturado")))) {
                if (documento == null || documentos.valor(f, "documento").equalsIgnoreCase(t(m, "documento"))) {
                    documento = f;
                }
            }
            if (documento != null) {
                documentos.poner(documento, "abono", numero(redondear(documentos.numero(documento, "abono") + numero(t(m, "total")))));
                // Marked used, as the app marks what it paid: an applied credit note no longer
                // counts against its invoice.
                documentos.poner(documento, "usado", "1");
            }
            respuesta.add(resultado(id(m, "idpedidoabono"), false, "", ""));
        }
        return respuesta;
    }

    /**
     * Visits: kept in _visitas; the client's ultimavisita moves to the visit's day. The app sends
     * the date as it shows it: the account's FormatoFechaCorta (dd/MM/yyyy when unset) and "HH:mm".
     */
    private List<Object> visitas(Cuenta c, List<Map<String, Object>> items) {
        Tabla empresas = c.tabla("empresas");
        String corta = Server.opcion(c.tabla("status"), "FormatoFechaCorta");
        DateTimeFormatter formato = DateTimeFormatter.ofPattern((corta.isEmpty() ? "dd/MM/yyyy" : corta) + " HH:mm", Locale.ROOT);
        List<Object> respuesta = guardar(c, "_visitas", "idvisita", items);
        for (Map<String, Object> m : items) {
            List<String> empresa = empresas.buscar("idempresa", String.valueOf(id(m, "idempresa")));
            String dia;
            try {
                dia = LocalDateTime.parse(t(m, "fecha"), formato).toLocalDate().toString();
            } catch (RuntimeException e) {
                continue;
            }
            if (empresa != null && dia.compareTo(empresas.valor(empresa, "ultimavisita")) > 0) {
                empresas.poner(empresa, "ultimavisita", dia);
            }
        }
        return respuesta;
    }

    // ------------------------------------------------------------------------------------------

    static double numero(String texto) {
        try {
            return Double.parseDouble(texto.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A number as plain text without a trailing ".0" (3 → "3", 2.5 → "2.5"). */
    static String numero(double valor) {
        return BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString();
    }

    static double redondear(double valor) {
        return BigDecimal.valueOf(valor).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }
}
