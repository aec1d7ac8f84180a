// Stand-in for the account server (test and local use only). The app reaches it at
// https://<subdominio>.cuentas-app.example/, https://sync-backup.example/ and
// https://www.company.example/ once the JVM maps those names to 127.0.0.1 (target/hosts) and
// trusts target/stub.p12 (both made by stubs/server/keys.sh). It holds its accounts in memory,
// loaded from the seed file (stubs/server/seed.txt), and answers:
//   /addbasket9.aspx?s=&tipoenvio=     uploads (Sincronizacion)
//   /data/data13.gz?s=, /data/Default13.aspx?s=   the data download (Sincronizacion)
//   /image.aspx                        logo, photo list, photos (placeholder JPEGs)
//   /ajax.aspx?type=                   photo URLs, orders, demo accounts, app versions (Ajax)
//   /estado-cuenta.pdf?ide=, /catalogo.pdf?ide=&moneda=   one-page PDFs
// Run alone: java stubserver.Server [seed] [port] [keystore]; in tests: Server.start(seed) ... stop().
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {

    static final String DOMINIO = ".cuentas-app.example";
    private static final char[] CLAVE = "changeit".toCharArray();

    final Map<String, Cuenta> cuentas = new LinkedHashMap<>();
    final List<String> demos = new ArrayList<>();
    /** The seed's first account as loaded: what make_user_demo copies. */
    final Cuenta plantilla;
    volatile int version;
    final Sincronizacion sincronizacion = new Sincronizacion(this);
    private final Ajax ajax = new Ajax(this);
    private final Map<String, byte[]> imagenes = new LinkedHashMap<>();
    private final Http http;
    private volatile boolean registrar = false;
    private volatile CountDownLatch retenidas;
    private volatile String retenerSolo;

    private Server(Cuenta.Semilla semilla, int puerto, Path almacenClaves) throws IOException, GeneralSecurityException {
        cuentas.putAll(semilla.cuentas);
        demos.addAll(semilla.demos);
        version = semilla.version;
        plantilla = semilla.cuentas.isEmpty() ? null : semilla.cuentas.values().iterator().next().copia("");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = Files.newInputStream(almacenClaves)) {
            ks.load(entrada, CLAVE);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAVE);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = new Http(ssl, puerto, this::atender);
    }

    /** Starts on 127.0.0.1:443 with target/stub.p12 (or -Dstubserver.keystore=...). */
    public static Server start(Path seed) throws IOException, GeneralSecurityException {
        return start(seed, 443, Path.of(System.getProperty("stubserver.keystore", "target/stub.p12")));
    }

    public static Server start(Path seed, int puerto, Path almacenClaves) throws IOException, GeneralSecurityException {
        Server servidor = new Server(Cuenta.leer(seed), puerto, almacenClaves);
        servidor.http.iniciar();
        return servidor;
    }

    public void stop() {
        soltar();
        http.detener();
    }

    /** Holds every request from now until soltar(), so a test can see the app while it waits. */
    public void retener() {
        retener(null);
    }

    /** Like retener(), but holds only the requests whose path and query contain parte (null: all). */
    public void retener(String parte) {
        retenerSolo = parte;
        retenidas = new CountDownLatch(1);
    }

    /** Answers the held requests and those that come after. */
    public void soltar() {
        CountDownLatch r = retenidas;
        retenidas = null;
        if (r != null) {
            r.countDown();
        }
    }

    /**
     * A copy of the rows of one table of an account, as column/value maps: the account database
     * tables (e.g. "empresas", "productos_stock", "pedidosxcobrar") and what the stand-in keeps
     * from uploads: "_pedidos" (orders with idestatus), "_pedidos_lineas", "_cobros", "_visitas",
     * "_locations", "_solicitados"; also "_usuarios" and "_fotos".
     */
    public synchronized List<Map<String, String>> filas(String subdominio, String tabla) {
        List<Map<String, String>> lista = new ArrayList<>();
        Cuenta c = cuenta(subdominio);
        if (c != null && c.tablas.containsKey(tabla)) {
            Tabla t = c.tablas.get(tabla);
            for (List<String> f : t.filas) {
                lista.add(t.mapa(f));
            }
        }
        return lista;
    }

    /** Sets the stock of a product in a warehouse (e.g. to make an order exceed it). */
    public synchronized void setStock(String subdominio, long idproducto, long idalmacen, double stock) {
        Tabla t = cuenta(subdominio).tabla("productos_stock");
        for (List<String> f : t.filas) {
            if ((long) t.numero(f, "idproducto") == idproducto && (long) t.numero(f, "idalmacen") == idalmacen) {
                t.poner(f, "stock", Sincronizacion.numero(stock));
                return;
            }
        }
        t.agregar(Map.of("idproducto", String.valueOf(idproducto), "idalmacen", String.valueOf(idalmacen),
                "stock", Sincronizacion.numero(stock)));
    }

    /** The app version code that ajax.aspx?type=app_version lists from now on. */
    public void setVersion(int codigo) {
        version = codigo;
    }

    /**
     * Sets a column in the rows of an account table whose column clave holds valorClave, as the
     * account's administrator would: an option (status, nombre, observaciones) or a document's data.
     */
    public synchronized void setValor(String subdominio, String tabla, String clave, String valorClave, String columna, String valor) {
        Tabla t = cuenta(subdominio).tabla(tabla);
        for (List<String> f : t.todas(clave, valorClave)) {
            t.poner(f, columna, valor);
        }
    }

    /** Adds a row (column/value pairs) to an account table, as its back office would: a client, a branch. */
    public synchronized void agregar(String subdominio, String tabla, Map<String, String> valores) {
        cuenta(subdominio).tabla(tabla).agregar(valores);
    }

    Cuenta cuenta(String subdominio) {
        return subdominio == null ? null : cuentas.get(subdominio.trim().toLowerCase(Locale.ROOT));
    }

    private Respuesta atender(Peticion p) throws Exception {
        CountDownLatch espera = retenidas;
        String solo = retenerSolo;
        if (espera != null && (solo == null || p.destino.contains(solo))) {
            espera.await(2, TimeUnit.MINUTES);
        }
        Respuesta r;
        synchronized (this) {
            r = responder(p);
        }
        if (registrar) {
            System.out.println(p.metodo + " " + p.host + p.destino + " -> " + r.estado + " (" + r.cuerpo.length + " bytes)");
        }
        return r;
    }

    private Respuesta responder(Peticion p) throws Exception {
        switch (p.ruta) {
            case "/addbasket9.aspx":
                return sincronizacion.subir(p);
            case "/data/data13.gz":
                return sincronizacion.descargar(p, true);
            case "/data/default13.aspx":
                return sincronizacion.descargar(p, false);
            case "/image.aspx":
                return imagen(p);
            case "/ajax.aspx":
                return ajax.atender(p);
            case "/estado-cuenta.pdf":
                return estadoCuenta(p);
            case "/catalogo.pdf":
                return catalogo(p);
            default:
                return Respuesta.texto(404, "No encontrado: " + p.ruta);
        }
    }

    /** view=logo, view=catalogo2 (photo list, needs ce/cp) or one photo (id, idpf, f). */
    private Respuesta imagen(Peticion p) throws IOException {
        Cuenta c = cuenta(p.subdominio());
        if (c == null) {
            return Respuesta.texto(404, "Cuenta no encontrada");
        }
        String vista = p.parametro("view").toLowerCase(Locale.ROOT);
        if (vista.equals("logo")) {
            return new Respuesta(200, "image/jpeg", jpeg("#3949AB", 200));
        }
        Tabla fotos = c.tabla("_fotos");
        if (vista.equals("catalogo2")) {
            Sincronizacion.Sesion s = sincronizacion.autenticar(p);
            if (s.error != null) {
                return Respuesta.texto(200, s.error);
            }
            Tabla productos = c.tabla("productos");
            StringBuilder lista = new StringBuilder();
            for (List<String> f : fotos.filas) {
                if (productos.buscar("idproducto", fotos.valor(f, "idproducto")) != null) {
                    lista.append(fotos.valor(f, "idproductofoto")).append(Sincronizacion.VALOR)
                            .append(fotos.valor(f, "idproducto")).append(Sincronizacion.VALOR)
                            .append(fotos.valor(f, "version")).append(Sincronizacion.FILA);
                }
            }
            return Respuesta.texto(200, lista.toString());
        }
        List<String> foto = fotos.buscar("idproductofoto", p.parametro("idpf"));
        if (foto == null) {
            foto = fotos.buscar("idproducto", p.parametro("id"));
        }
        if (foto == null) {
            return Respuesta.texto(404, "Foto no encontrada");
        }
        String tamano = p.parametro("f").toLowerCase(Locale.ROOT);
        int lado = tamano.equals("icono") ? 120 : tamano.equals("foto") ? 600 : 400;
        return new Respuesta(200, "image/jpeg", jpeg(fotos.valor(foto, "color"), lado));
    }

    private byte[] jpeg(String color, int lado) throws IOException {
        String clave = color + "/" + lado;
        byte[] datos = imagenes.get(clave);
        if (datos == null) {
            datos = Documentos.jpeg(color, lado);
            imagenes.put(clave, datos);
        }
        return datos;
    }

    /** The client's open documents (ide = idempresa), opened by the app in a PDF viewer. */
    private Respuesta estadoCuenta(Peticion p) {
        Cuenta c = cuenta(p.subdominio());
        if (c == null) {
            return Respuesta.texto(404, "Cuenta no encontrada");
        }
        Tabla empresas = c.tabla("empresas");
        Tabla documentos = c.tabla("pedidosxcobrar");
        List<String> empresa = empresas.buscar("idempresa", p.parametro("ide"));
        List<String> lineas = new ArrayList<>();
        lineas.add(c.empresa);
        lineas.add("Cliente: " + (empresa == null ? p.parametro("ide") : empresas.valor(empresa, "nombre")));
        lineas.add("");
        for (List<String> d : documentos.todas("idempresa", p.parametro("ide"))) {
            double saldo = documentos.numero(d, "monto") - documentos.numero(d, "abono");
            if (Math.abs(saldo) > 0.004) {
                lineas.add(String.format(Locale.ROOT, "%s %s  %s  saldo %,.2f %s", documentos.valor(d, "documento"),
                        documentos.valor(d, "numero"), documentos.valor(d, "fecha"), saldo, documentos.valor(d, "moneda")));
            }
        }
        return new Respuesta(200, "application/pdf", Documentos.pdf("Estado de cuenta", lineas));
    }

    /** The catalogue with the client's price list (ide) in the currency asked (moneda). */
    private Respuesta catalogo(Peticion p) {
        Cuenta c = cuenta(p.subdominio());
        if (c == null) {
            return Respuesta.texto(404, "Cuenta no encontrada");
        }
        Tabla empresas = c.tabla("empresas");
        Tabla productos = c.tabla("productos");
        Tabla status = c.tabla("status");
        List<String> empresa = empresas.buscar("idempresa", p.parametro("ide"));
        String precio = empresa == null || empresas.valor(empresa, "precio").isEmpty() ? "precio1" : empresas.valor(empresa, "precio");
        String base = opcion(status, "MonedaBase");
        String moneda = p.parametro("moneda").isBlank() ? base : p.parametro("moneda").trim();
        double tasa = 1;
        String[] cotizadas = opcion(status, "MonedasCotizadas").split(",");
        String[] valores = opcion(status, "MonedasCotizadasValores").split(",");
        for (int i = 0; i < cotizadas.length && i < valores.length; i++) {
            if (cotizadas[i].trim().equals(moneda)) {
                tasa = Sincronizacion.numero(valores[i]);
            }
        }
        List<String> lineas = new ArrayList<>();
        lineas.add(c.empresa + (empresa == null ? "" : " - " + empresas.valor(empresa, "nombre")));
        lineas.add("");
        for (List<String> f : productos.filas) {
            lineas.add(String.format(Locale.ROOT, "%s  %s  %,.2f %s", productos.valor(f, "codigoproducto"),
                    productos.valor(f, "nombre"), productos.numero(f, precio) * tasa, moneda));
        }
        return new Respuesta(200, "application/pdf", Documentos.pdf("Catalogo", lineas));
    }

    static String opcion(Tabla status, String nombre) {
        List<String> f = status.buscar("nombre", nombre);
        return f == null ? "" : status.valor(f, "observaciones");
    }

    /** Arguments: seed file, port, keystore (defaults stubs/server/seed.txt, 443, target/stub.p12). */
    public static void main(String[] args) throws Exception {
        Path seed = Path.of(args.length > 0 ? args[0] : "stubs/server/seed.txt");
        int puerto = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path almacen = Path.of(args.length > 2 ? args[2] : "target/stub.p12");
        Server servidor = start(seed, puerto, almacen);
        servidor.registrar = true;
        System.out.println("stubserver: 127.0.0.1:" + puerto + " cuentas " + servidor.cuentas.keySet()
                + ", seed " + seed);
        Runtime.getRuntime().addShutdownHook(new Thread(servidor::stop));
        Thread.currentThread().join();
    }
}
