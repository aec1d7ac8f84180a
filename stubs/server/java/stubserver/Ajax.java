// Stand-in for the account server (test and local use only): /ajax.aspx?type=... — product photo
// URLs, the orders list with their state and its cancel/deliver actions (account host), and on
// www.company.example the country guess, demo account creation and the app-version list.
package stubserver;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Ajax {

    private final Server servidor;

    Ajax(Server servidor) {
        this.servidor = servidor;
    }

    Respuesta atender(Peticion p) {
        switch (p.parametro("type").toLowerCase(Locale.ROOT)) {
            case "productos_urlfoto":
                return fotos(p);
            case "pedidos_json":
                return pedidos(p);
            case "anular_json":
                return cambiarEstado(p, "1", "3", "anulado");
            case "entregar_json":
                return cambiarEstado(p, "5", "6", "entregado");
            case "user_info":
                return Respuesta.json(Json.objeto("Country", "VE"));
            case "make_user_demo":
                return demo(p);
            case "app_version":
                return Respuesta.json(List.of(Json.objeto("type", "android", "codigo", servidor.version)));
            default:
                Respuesta r = Respuesta.json(Json.objeto("tieneError", true, "message", "type desconocido: " + p.parametro("type")));
                return new Respuesta(404, r.tipo, r.cuerpo);
        }
    }

    /** {"fotos":[...]}: the photos of product id, or of the product photo idpf belongs to. */
    private Respuesta fotos(Peticion p) {
        List<Object> lista = new ArrayList<>();
        Cuenta c = servidor.cuenta(p.subdominio());
        if (c != null) {
            Tabla fotos = c.tabla("_fotos");
            String idproducto = p.parametro("id");
            if (!p.parametro("idpf").isEmpty()) {
                List<String> foto = fotos.buscar("idproductofoto", p.parametro("idpf"));
                idproducto = foto == null ? "" : fotos.valor(foto, "idproducto");
            }
            for (List<String> f : fotos.todas("idproducto", idproducto)) {
                String base = "/image.aspx?id=" + idproducto + "&idpf=" + fotos.valor(f, "idproductofoto") + "&f=";
                lista.add(Json.objeto("idproductofoto", Long.parseLong(fotos.valor(f, "idproductofoto")),
                        "urlfoto", base + "foto", "urlicono", base + "icono", "urlcatalogo", base + "catalogo"));
            }
        }
        return Respuesta.json(Json.objeto("fotos", lista));
    }

    /** {"Datos":[...]}: the orders received, newest first; idvs limits them to one seller. */
    private Respuesta pedidos(Peticion p) {
        List<Object> datos = new ArrayList<>();
        Cuenta c = servidor.cuenta(p.subdominio());
        if (c != null) {
            Tabla pedidos = c.tabla("_pedidos");
            Tabla empresas = c.tabla("empresas");
            Tabla usuarios = c.tabla("_usuarios");
            List<List<String>> filas = new ArrayList<>(pedidos.filas);
            filas.sort(Comparator.comparingDouble((List<String> f) -> pedidos.numero(f, "idpedido")).reversed());
            String idvs = p.parametro("idvs").trim();
            String buscar = p.parametro("search").trim().toLowerCase(Locale.ROOT);
            int maximo = (int) Sincronizacion.numero(p.parametro("maxpage"));
            for (List<String> f : filas) {
                if (!idvs.isEmpty() && Sincronizacion.numero(idvs) != pedidos.numero(f, "idusuario")) {
                    continue;
                }
                List<String> empresa = empresas.buscar("idempresa", pedidos.valor(f, "idempresa"));
                List<String> usuario = usuarios.buscar("idusuario", pedidos.valor(f, "idusuario"));
                String nombre = empresa == null ? "" : empresas.valor(empresa, "nombre");
                String vendedor = usuario == null ? "" : (usuarios.valor(usuario, "nombre") + " " + usuarios.valor(usuario, "apellido")).trim();
                if (!buscar.isEmpty() && !(pedidos.valor(f, "idsession") + " " + nombre + " " + vendedor).toLowerCase(Locale.ROOT).contains(buscar)) {
                    continue;
                }
                String[] estado = estado(pedidos.valor(f, "idestatus"));
                datos.add(Json.objeto(
                        "idpedido", (long) pedidos.numero(f, "idpedido"),
                        "idsession", pedidos.valor(f, "idsession"),
                        "idempresa", (long) pedidos.numero(f, "idempresa"),
                        "nombre", nombre,
                        "usuario", vendedor,
                        "fecha", pedidos.valor(f, "fecha"),
                        "totalconiva", String.format(Locale.ROOT, "%,.2f %s", pedidos.numero(f, "total"), pedidos.valor(f, "moneda")).trim(),
                        "estatus", estado[1],
                        "estatusfecha", pedidos.valor(f, "estatusfecha"),
                        "estatussiguiente", estado[2],
                        "estatusObservacion", pedidos.valor(f, "estatusobservacion"),
                        "idestatus", (int) pedidos.numero(f, "idestatus"),
                        "textoColor", estado[3],
                        "backgroundColor", estado[4]));
                if (maximo > 0 && datos.size() >= maximo) {
                    break;
                }
            }
        }
        return Respuesta.json(Json.objeto("Datos", datos));
    }

    private static String[] estado(String id) {
        for (String[] e : Sincronizacion.ESTADOS) {
            if (e[0].equals(id)) {
                return e;
            }
        }
        return new String[]{id, "Estado " + id, "", "#333333", "#FFFFFF"};
    }

    /** anular_json (1 → 3, stock given back) and entregar_json (5 → 6 on the date sent). */
    private Respuesta cambiarEstado(Peticion p, String desde, String hasta, String accion) {
        Cuenta c = servidor.cuenta(p.subdominio());
        String idsession = p.parametro("ids");
        Tabla pedidos = c == null ? null : c.tabla("_pedidos");
        List<String> pedido = pedidos == null ? null : pedidos.buscar("idsession", idsession);
        if (pedido == null) {
            return Respuesta.json(Json.objeto("tieneError", true, "message", "Pedido #" + idsession + " no encontrado"));
        }
        if (!pedidos.valor(pedido, "idestatus").equals(desde)) {
            return Respuesta.json(Json.objeto("tieneError", true, "message", "El pedido #" + idsession
                    + " no puede ser " + accion + ": esta " + estado(pedidos.valor(pedido, "idestatus"))[1]));
        }
        String fecha = p.parametro("fecha").trim();
        pedidos.poner(pedido, "idestatus", hasta);
        pedidos.poner(pedido, "estatusfecha", fecha.isEmpty() ? LocalDateTime.now(ZoneOffset.UTC).format(Sincronizacion.FECHA_HORA) : fecha);
        if (hasta.equals("3")) {
            Tabla lineas = c.tabla("_pedidos_lineas");
            for (List<String> l : lineas.todas("idsession", idsession)) {
                servidor.sincronizacion.moverStock(c, lineas.valor(l, "idproducto"), lineas.valor(l, "idalmacen"),
                        Sincronizacion.base(c, lineas.mapa(l)));
            }
        }
        return Respuesta.json(Json.objeto("tieneError", false, "message", "Pedido #" + idsession + " " + accion));
    }

    /** Creates a demo account (a copy of the seed's first account) on a free demo subdomain. */
    private Respuesta demo(Peticion p) {
        String email = p.parametro("email").trim().toLowerCase(Locale.ROOT);
        String clave = p.parametro("password");
        if (email.isEmpty() || !email.contains("@") || clave.isBlank()) {
            return Respuesta.json(Json.objeto("tieneError", true, "message", "Indique un correo y una clave validos"));
        }
        String libre = null;
        for (String sub : servidor.demos) {
            Cuenta existente = servidor.cuenta(sub);
            if (existente == null) {
                if (libre == null) {
                    libre = sub;
                }
            } else if (existente.usuario(email) != null) {
                return Respuesta.json(Json.objeto("tieneError", true, "message", "El correo " + email + " ya tiene una cuenta de prueba"));
            }
        }
        if (libre == null || servidor.plantilla == null) {
            return Respuesta.json(Json.objeto("tieneError", true, "message", "No hay cuentas de prueba disponibles"));
        }
        Cuenta cuenta = servidor.plantilla.copia(libre);
        if (!p.parametro("empresa").isBlank()) {
            cuenta.empresa = p.parametro("empresa").trim();
        }
        Tabla usuarios = cuenta.tabla("_usuarios");
        // The demo user takes the seed's first user id, so the seeded clients are its own.
        String idusuario = usuarios.filas.isEmpty() ? "1" : usuarios.valor(usuarios.filas.get(0), "idusuario");
        usuarios.filas.clear();
        String nombre = p.parametro("nombre").trim();
        int espacio = nombre.indexOf(' ');
        usuarios.agregar(Map.of("idusuario", idusuario, "email", email, "password", clave,
                "nombre", espacio < 0 ? nombre : nombre.substring(0, espacio),
                "apellido", espacio < 0 ? "" : nombre.substring(espacio + 1).trim(),
                "perfil", "vendedor"));
        servidor.cuentas.put(libre, cuenta);
        return Respuesta.json(Json.objeto("Subdominio", libre, "Email", email, "Password", clave));
    }
}
