/*
 * Runs the catalogue screens end to end on the synced seed account, using only Escenario's taps,
 * menu picks, dialog buttons and waits. Two entry helpers set the mode. catalogo opens Categorias
 * from the catalogue tile in the base currency; pedido opens it in order mode for the first
 * client, where stock, totals and the basket apply. The other helpers read category totals, tick
 * items in dialog lists or spinners, build multi-touch events, find grid cards and capture the
 * share intent. Tests that set options with escenario.opcion do so before calling catalogo.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.alrededor;
import static net.dortalia.android.PasosClientes.mostrado;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The catalogue (Categorias, Catalogo, CatalogoGrid, PictureViewer, Search), from the seed account synced. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {
    /**
     * JUnit makes a new instance per test, so every test starts from a fresh Escenario.
     */
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void lasCategoriasYTemporadasCuentanSusProductosYAbrenElCatalogo() {
        catalogo();

        assertEquals("8", total("Todos"));
        assertEquals("1", total("Ofertas"));
        assertEquals("3", total("Alimentos"));
        assertEquals("3", total("Bebidas"));
        assertEquals("1", total("Limpieza"));
        escenario.pulsar("Temporadas");
        escenario.esperar(() -> escenario.vista("Navidad") != null);
        assertEquals("2", total("Navidad"));
        assertEquals("6", total("Todo el año"));
        Catalogo catalogo = escenario.pulsar("Navidad");
        // The header reads "category - Página n de m", one page per product: Navidad's two
        // products give two pages.
        assertEquals("Navidad - Página 1 de 2", texto(R.id.txtCatalogoProductoPaginado));
        assertEquals("Aceite vegetal 1 L", texto(R.id.txtCatalogoProductoNombre));
    }

    @Test
    public void filtrarPorFabricanteYMarcaCambiaLosTotalesYQuitarFiltroLosDevuelve() {
        catalogo();
        escenario.pulsar(R.id.btnFiltrarFabricante);
        // The dialog label includes the product count in parentheses, so the text must match it
        // exactly, count included.
        elegir("Industrias Norte (4)");
        aplicar();

        assertEquals("2", total("Bebidas"));
        assertEquals("1", total("Limpieza"));
        // A category with no product from the chosen manufacturer is no longer listed at all,
        // rather than shown with zero.
        assertNull(escenario.vista("Alimentos"));
        escenario.pulsar(R.id.btnFiltrarMarca);
        elegir("Sol Andino (2)");
        aplicar();
        // The brand filter narrows the manufacturer filter instead of replacing it: Bebidas keeps
        // 2 and Limpieza drops out.
        assertEquals("2", total("Bebidas"));
        assertNull(escenario.vista("Limpieza"));

        // Removing the filter clears both filters at once. The wait covers the reload, after which
        // the button hides itself.
        escenario.pulsar(R.id.btnQuitarFiltro);
        escenario.esperar(() -> escenario.vista("Alimentos") != null);
        assertEquals("3", total("Bebidas"));
        assertFalse(escenario.pantalla().findViewById(R.id.btnQuitarFiltro).isShown());
    }

    @Test
    public void elMenuCambiaEntreListaYCuadriculaConservandoElFiltroYLaEleccion() {
        catalogo();
        escenario.pulsar(R.id.btnFiltrarFabricante);
        elegir("Industrias Norte (4)");
        aplicar();
        escenario.pulsar("Bebidas");
        // Under the manufacturer filter Bebidas pages over 2 products instead of the 3 it has
        // unfiltered.
        assertEquals("Bebidas - Página 1 de 2", texto(R.id.txtCatalogoProductoPaginado));

        // Switching to the grid keeps the filter, so it holds the same two products as cards.
        CatalogoGrid grid = escenario.menu(R.id.menugrid);
        assertEquals(2, tarjetas(grid).getItemCount());
        escenario.atras();
        assertEquals("2", total("Bebidas"));
        // After the switch, a category tap opens CatalogoGrid directly, which is why tarjetas can
        // take its result.
        tarjetas(escenario.pulsar("Bebidas"));

        // From the grid the same menu item returns to the paged list. A later category tap opens
        // Catalogo again, so the last view chosen is kept.
        escenario.menu(R.id.menugrid);
        assertEquals("Bebidas - Página 1 de 2", texto(R.id.txtCatalogoProductoPaginado));
        escenario.atras();
        assertEquals("2", total("Bebidas"));
        assertTrue(escenario.pulsar("Bebidas") instanceof Catalogo);
    }

    @Test
    public void enModoPedidoLaCabeceraMuestraElClienteYSalirConCestaPreguntaSiPosponer() {
        pedido();
        // In order mode the header shows the client and a zero total before anything is added.
        assertEquals("Abastos La Esquina C.A.", escenario.vista("Abastos La Esquina C.A.").getText().toString());
        assertTrue(escenario.vista("USD 0.00").isShown());
        escenario.pulsar("Bebidas");
        // Key 2 then Agregar puts two units in the basket. Back returns to Categorias, whose
        // header total is updated once the wait sees it.
        escenario.pulsar(R.id.btnTeclado2);
        escenario.pulsar(R.id.btnCatalogoProductoAgregar);
        escenario.atras();
        escenario.esperar(() -> escenario.vista("USD 13.22") != null);

        // Leaving with a non-empty basket asks whether to postpone. "No" keeps Categorias; "Sí"
        // goes to MenuPrincipal, which then reports an order left unclosed.
        escenario.atras();
        assertEquals(escenario.pantalla().getString(R.string.PosponerPedido), MenuPrincipalTest.titulo(escenario.dialogo()));
        escenario.pulsar("No");
        assertTrue(escenario.pantalla() instanceof Categorias);
        escenario.atras();
        MenuPrincipal menu = escenario.pulsar("Sí");
        assertEquals(menu.getString(R.string.ErrorHayPedidosSinCerrar), MenuPrincipalTest.texto(menu, R.id.textViewMensaje));
    }

    @Test
    public void elTecladoAgregaLaLineaDescuentaExistenciaYQuitarlaLaDevuelveMasNoPasaDeLaExistencia() {
        pedido();
        escenario.pulsar("Bebidas");
        escenario.pulsar(R.id.btnTeclado5);
        escenario.pulsar(R.id.btnCatalogoProductoAgregar);

        // Adding five units lowers the shown stock from 40 to 35; the basket line reserves stock.
        assertEquals("Existencia: 35", texto(R.id.txtCatalogoProductoStock));
        assertEquals("USD 33.06", texto(R.id.txtCatalogoTotalPedido).trim());
        // Removal asks for confirmation first. The positive button removes the line, giving the
        // five units back and resetting the total.
        escenario.pulsar(R.id.btnCatalogoQuitar);
        escenario.pulsarBoton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Existencia: 40", texto(R.id.txtCatalogoProductoStock));
        assertEquals("USD 0.00", texto(R.id.txtCatalogoTotalPedido).trim());

        escenario.pulsar(R.id.btnCatalogoSiguiente);
        escenario.pulsar(R.id.btnCatalogoSiguiente);
        // The third Bebidas product has stock 3. Typing 9 is refused with a message naming that
        // limit, nothing is added, and Quitar stays hidden.
        assertEquals("Existencia: 3", texto(R.id.txtCatalogoProductoStock));
        escenario.pulsar(R.id.btnTeclado9);
        escenario.pulsar(R.id.btnCatalogoProductoAgregar);
        assertTrue(((TextView) escenario.dialogo().findViewById(android.R.id.message)).getText().toString().startsWith("La cantidad no puede ser mayor que 3"));
        assertEquals("USD 0.00", texto(R.id.txtCatalogoTotalPedido).trim());
        assertFalse(escenario.pantalla().findViewById(R.id.btnCatalogoQuitar).isShown());
    }

    @Test
    public void unProductoAgotadoSeSolicitaYLaSolicitudSeSubeAlSincronizar() {
        pedido();
        escenario.pulsar("Alimentos");
        escenario.pulsar(R.id.btnCatalogoSiguiente);
        assertEquals("Harina de maíz 1 kg", texto(R.id.txtCatalogoProductoNombre));
        // An out-of-stock product hides the number pad. The availability checkbox asks instead for
        // a quantity to request.
        assertFalse(escenario.pantalla().findViewById(R.id.gridlayoutNumPad).isShown());
        escenario.pulsar(R.id.chkCatalogoProductoAvisarDisponibilidad);
        escenario.escribir("4");
        escenario.pulsar("Solicitar");
        assertNull(escenario.dialogo());

        // Only the sync uploads the request, as one row in the server's _solicitados. The quantity
        // is compared as a double because its text form may carry decimals.
        escenario.sincronizarCuenta(Escenario.EMAIL);
        List<Map<String, String>> solicitados = escenario.servidor().filas(Escenario.SUBDOMINIO, "_solicitados");
        assertEquals(1, solicitados.size());
        assertEquals("5", solicitados.get(0).get("idproducto"));
        assertEquals("101", solicitados.get(0).get("idempresa"));
        assertEquals(4, Double.parseDouble(solicitados.get(0).get("cantidad")), 0);
    }

    @Test
    public void elProductoPaginaYMuestraSusFotosImpuestoTramosDeDescuentoYSeComparte() {
        pedido();
        Catalogo catalogo = escenario.pulsar("Bebidas");
        // In order mode Atrás is disabled on page 1. The photo's tag holds the image id, 1 here,
        // and the product has two thumbnails.
        assertEquals("Bebidas - Página 1 de 3", texto(R.id.txtCatalogoProductoPaginado));
        assertFalse(catalogo.findViewById(R.id.btnCatalogoAtras).isEnabled());
        ImageView foto = catalogo.findViewById(R.id.imgCatalogoProductoFoto);
        assertEquals(1L, foto.getTag());
        assertTrue(foto.hasOnClickListeners());
        assertEquals(2, ((ViewGroup) catalogo.findViewById(R.id.linearLayoutMiniaturas)).getChildCount());
        // Tax is shown only after Más información is tapped.
        escenario.pulsar(R.id.btnCatalogoMasInformacion);
        assertEquals("Impuesto: 16.0%", texto(R.id.txtCatalogoProductoImpuesto));

        // Tapping the per-units discount line opens a dialog of quantity tiers with their prices.
        escenario.pulsar(R.id.txtCatalogoProductoDescuentoPorUnidades);
        assertEquals("Descuento por cantidad", MenuPrincipalTest.titulo(escenario.dialogo()));
        assertTrue(escenario.vista("USD 6.61").isShown());
        escenario.pulsar("Cerrar");
        // Each compartido call taps share again, because reading the started intent consumes it.
        assertTrue(compartido(catalogo).contains("Agua mineral 600 ml"));
        assertTrue(compartido(catalogo).contains("USD 6.96"));

        escenario.pulsar(R.id.btnCatalogoSiguiente);
        assertEquals("Bebidas - Página 2 de 3", texto(R.id.txtCatalogoProductoPaginado));
        assertEquals("Refresco cola 2 L", texto(R.id.txtCatalogoProductoNombre));
        escenario.pulsar(R.id.btnCatalogoAtras);
        assertEquals("Agua mineral 600 ml", texto(R.id.txtCatalogoProductoNombre));
    }

    @Test
    public void conListasDePrecioEmpaquesYAlmacenesElProductoLosOfreceConSuTablaDeEquivalencias() {
        escenario.opcion("PuedeCambiarListaPrecioxProducto", "1");
        escenario.opcion("VentaMultiEmpaque", "1");
        escenario.opcion("MultiAlmacenHabilitado", "1");
        catalogo();
        Catalogo catalogo = escenario.pulsar("Bebidas");
        // The page opens on the main packaging, and the share text gives the price on screen.
        assertTrue(texto(R.id.txtCatalogoProductoPrecioIVA).contains("Precio por CAJA: USD 6.96"));
        assertTrue(compartido(catalogo).contains("USD 6.96"));

        // Each spinner appears only with its option on. The price list changes the price, the
        // warehouse changes the stock, and the packaging changes both the price label and the
        // shared text.
        elegir(catalogo.findViewById(R.id.spinnerTipoPrecio), "PRECIO2 - MAYOR");
        assertTrue(texto(R.id.txtCatalogoProductoPrecioIVA).contains("USD 6.26"));
        elegir(catalogo.findViewById(R.id.spinnerAlmacen), "2 ▸ Almacén Este");
        assertEquals("Existencia: 10", texto(R.id.txtCatalogoProductoStock));
        elegir(catalogo.findViewById(R.id.spinnerEmpaque), "PAQUETE");
        assertTrue(texto(R.id.txtCatalogoProductoPrecioIVA).contains("Precio por PAQUETE: USD 1.68"));
        assertTrue(compartido(catalogo).contains("USD 1.68"));
        // Choosing a packaging other than the main one brings up the equivalence table, rendered
        // in the WebView.
        assertTrue(catalogo.findViewById(R.id.layoutEquivalencia).isShown());
        assertTrue(catalogo.findViewById(R.id.webView).isShown());
    }

    @Test
    public void laFotoDeUnProductoEnPromocionAbreElVisor() {
        catalogo();
        escenario.pulsar("Ofertas");
        assertEquals("Lavaplatos líquido 500 ml", texto(R.id.txtCatalogoProductoNombre));
        // The promotion strip is found as the parent of the promoted product's name; its first
        // child is the tappable photo.
        ViewGroup promocion = (ViewGroup) escenario.vista("Agua mineral 600 ml").getParent();

        promocion.getChildAt(0).performClick();
        PictureViewer visor = escenario.seguir();
        assertEquals("Agua mineral 600 ml", MenuPrincipalTest.titulo(visor));
        assertNotNull(((ImageView) visor.findViewById(R.id.imgPictureViewer)).getDrawable());
    }

    @Test
    public void elVisorAmpliaLaFotoYCambiaConLasMiniaturas() {
        catalogo();
        escenario.pulsar("Bebidas");
        PictureViewer visor = escenario.pulsar(R.id.imgCatalogoProductoFoto);
        ImageView foto = visor.findViewById(R.id.imgPictureViewer);
        ViewGroup miniaturas = visor.findViewById(R.id.linearLayoutMiniaturas);
        assertEquals("Agua mineral 600 ml", MenuPrincipalTest.titulo(visor));
        assertEquals(2, miniaturas.getChildCount());

        // tocar sends a pinch. Finger 0 goes down, then finger 1 (ACTION_POINTER_DOWN with pointer
        // index 1 shifted into the index bits). The move spreads them from (100,100)-(200,200),
        // about 141.4 apart, to (50,50)-(250,250), about 282.8 apart, so the scale doubles to 2.
        tocar(foto, MotionEvent.ACTION_DOWN, 100, 100);
        tocar(foto, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
        tocar(foto, MotionEvent.ACTION_MOVE, 50, 50, 250, 250);
        float[] escala = new float[9];
        foto.getImageMatrix().getValues(escala);
        assertEquals(2f, escala[Matrix.MSCALE_X], 0.01f);

        // A thumbnail swaps the photo (tag 2) and gives it a fresh scale of 1.5 instead of keeping
        // the zoom.
        miniaturas.getChildAt(1).performClick();
        assertEquals(2L, foto.getTag());
        foto.getImageMatrix().getValues(escala);
        assertEquals(1.5f, escala[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void laCuadriculaOrdenaCambiaColumnasFiltraExistenciaYAgregaDesdeUnaTarjeta() {
        pedido();
        escenario.pulsar("Alimentos");
        CatalogoGrid grid = escenario.menu(R.id.menugrid);
        // Alimentos holds three products as cards before any sort or filter.
        assertEquals(3, tarjetas(grid).getItemCount());
        elegir(grid.findViewById(R.id.spinnerOrdenar), "Precio: mayor a menor");
        // Sorting is applied asynchronously, so the test waits until the first bound card is the
        // most expensive product.
        escenario.esperar(() -> "Aceite vegetal 1 L".equals(primera(grid)));
        elegir(grid.findViewById(R.id.spinnerColumnas), "3");
        // The columns spinner sets the span count of the StaggeredGridLayoutManager directly.
        assertEquals(3, ((StaggeredGridLayoutManager) ((RecyclerView) grid.findViewById(R.id.recyclerView)).getLayoutManager()).getSpanCount());
        escenario.pulsar(R.id.checkboxSoloStock);
        // The stock-only checkbox hides the out-of-stock product, leaving two cards.
        escenario.esperar(() -> tarjetas(grid).getItemCount() == 2);

        View tarjeta = tarjeta("Arroz blanco 1 kg");
        // The card's button label is filled in after binding, so wait for "Agregar" before tapping
        // it.
        escenario.esperar(() -> "Agregar".equals(((TextView) tarjeta.findViewById(R.id.btnCatalogoTomarPedido)).getText().toString()));
        tarjeta.findViewById(R.id.btnCatalogoTomarPedido).performClick();
        escenario.escribir("2");
        escenario.pulsarBoton(DialogInterface.BUTTON_POSITIVE);
        // The card is looked up again after adding, because the RecyclerView may rebind another
        // view for it. Its button then reads "Modificar".
        escenario.esperar(() -> "Modificar".equals(((TextView) tarjeta("Arroz blanco 1 kg").findViewById(R.id.btnCatalogoTomarPedido)).getText().toString()));
        assertEquals("USD 34.20", texto(R.id.txtCatalogoTotalPedido));
    }

    @Test
    public void sinDescargarImagenesLasFotosVienenDelServidorTambienEnElVisor() {
        // With DescargarImagen off, photos are fetched from the server while the screen is shown.
        // Listeners and drawables therefore appear late, hence each wait.
        escenario.opcion("DescargarImagen", "0");
        catalogo();
        Catalogo catalogo = escenario.pulsar("Bebidas");
        ImageView foto = catalogo.findViewById(R.id.imgCatalogoProductoFoto);
        ViewGroup miniaturas = catalogo.findViewById(R.id.linearLayoutMiniaturas);
        escenario.esperar(foto::hasOnClickListeners);
        assertEquals(2, miniaturas.getChildCount());

        PictureViewer visor = escenario.pulsar(R.id.imgCatalogoProductoFoto);
        ViewGroup tiras = visor.findViewById(R.id.linearLayoutMiniaturas);
        escenario.esperar(() -> tiras.getChildCount() == 2 && tiras.getChildAt(1).hasOnClickListeners());
        ImageView grande = visor.findViewById(R.id.imgPictureViewer);
        escenario.esperar(() -> grande.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void elCatalogoEnPdfSeAbreDelServidorConLasOpcionesElegidas() throws Exception {
        Categorias categorias = catalogo();
        // The menu opens the custom-catalogue dialog. Its positive button starts a chooser whose
        // EXTRA_INTENT is a view intent for a PDF.
        escenario.menu(R.id.menudescargarproductos);
        AlertDialog opciones = escenario.dialogo();
        assertEquals(categorias.getString(R.string.CatalogoPersonalizado), MenuPrincipalTest.titulo(opciones));
        elegir(opciones.findViewById(R.id.spnCatalogoPdfMoneda), "VES");
        elegir(opciones.findViewById(R.id.spnCatalogoPdfCategoria), "Bebidas");
        escenario.pulsarBoton(DialogInterface.BUTTON_POSITIVE);

        Intent ver = shadowOf(categorias).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", ver.getType());
        Uri pdf = ver.getData();
        // The base address is compared without the query string, so the order of parameters
        // doesn't matter.
        assertEquals("https://demo.cuentas-app.example/catalogo.pdf", pdf.toString().substring(0, pdf.toString().indexOf('?')));
        assertEquals("VES", pdf.getQueryParameter("moneda"));
        // The category id is 1 for Bebidas, and the list is precio1 because no other price list
        // was chosen.
        assertEquals("1", pdf.getQueryParameter("idcategoria"));
        assertEquals("precio1", pdf.getQueryParameter("lista"));
        String documento;
        try (InputStream entrada = new URL(pdf.toString()).openStream()) {
            // ISO-8859-1 maps every byte to one char, so the PDF's binary bytes survive and the
            // text checks can run on the raw document.
            documento = new String(entrada.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertTrue(documento.startsWith("%PDF"));
        assertTrue(documento.contains("P001  Agua mineral 600 ml  219.00 VES"));
    }

    @Test
    public void laBusquedaEncuentraProductosQueSeAgreganYClientesParaTomarlesPedido() {
        pedido();
        escenario.menu(R.id.menusearch);
        ((TextView) escenario.dialogo().findViewById(R.id.edtDialogoBuscar)).setText("jugo");
        // The search dialog's positive button opens Search. With the product option it finds one
        // product for "jugo" and shows the current order's client.
        Search busqueda = escenario.pulsarBoton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Productos encontrados: 1", texto(R.id.txtSearchEncontrado));
        assertEquals("Abastos La Esquina C.A.", texto(R.id.txtSearchDatosCliente));
        View jugo = tarjeta("Jugo de naranja 1 L");
        // As on grid cards, the add button's label comes late, so wait for "Agregar" before
        // tapping.
        escenario.esperar(() -> "Agregar".equals(((TextView) jugo.findViewById(R.id.btnCatalogoTomarPedido)).getText().toString()));
        jugo.findViewById(R.id.btnCatalogoTomarPedido).performClick();
        escenario.escribir("2");
        escenario.pulsarBoton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("USD 30.78", texto(R.id.txtSearchTotalPedido));

        escenario.menu(R.id.menuprincipal);
        // The search is reopened from the main menu, and the radio button switches it to clients.
        escenario.menu(R.id.menusearch);
        ((TextView) escenario.dialogo().findViewById(R.id.edtDialogoBuscar)).setText("sol");
        escenario.dialogo().findViewById(R.id.rdbDialogoBuscarCliente).performClick();
        escenario.pulsarBoton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Clientes encontrados: 1", texto(R.id.txtSearchEncontrado));
        escenario.pulsar("Supermercado El Sol S.A.");
        // Taking an order from the found client opens Categorias with that client's idempresa,
        // 102, in its intent.
        Categorias categorias = escenario.pulsar("Tomar pedido (USD)");
        assertEquals(102, categorias.getIntent().getLongExtra("idempresa", 0));
    }

    private Categorias catalogo() {
        // After the sync a dialog is left open; it is closed before the catalogue tile is tapped.
        // Picking USD opens Categorias, whose rows load later, so wait for Bebidas.
        escenario.cuentaSincronizada();
        escenario.pulsar("Cerrar");
        escenario.pulsar(R.id.layoutCatalogo);
        Categorias categorias = escenario.pulsar("USD");
        escenario.esperar(() -> escenario.vista("Bebidas") != null);
        return categorias;
    }

    /** Categorias in order mode for the first client, in the base currency. */
    private Categorias pedido() {
        // Same as catalogo, but through the actions tile and the first client, taking the order in
        // USD.
        escenario.cuentaSincronizada();
        escenario.pulsar("Cerrar");
        escenario.pulsar(R.id.layoutAcciones);
        escenario.pulsar("Abastos La Esquina C.A.");
        Categorias categorias = escenario.pulsar("Tomar pedido (USD)");
        escenario.esperar(() -> escenario.vista("Bebidas") != null);
        return categorias;
    }

    /** The product count of the category or season row with that name. */
    private String total(String nombre) {
        escenario.esperar(() -> escenario.vista(nombre) != null);
        // The count sits in the same row as the name, so the row is the name view's parent.
        View fila = (View) escenario.vista(nombre).getParent();
        return ((TextView) fila.findViewById(R.id.txtCategoriaTotal)).getText().toString();
    }

    /** Ticks the entry of the list in the dialog in front. */
    private void elegir(String texto) {
        ListView lista = ((AlertDialog) escenario.dialogo()).getListView();
        // Every entry whose label equals texto is clicked. With no match nothing is clicked, and
        // the failure shows only in later assertions.
        for (int i = 0; i < lista.getCount(); i++)
            if (texto.equals(lista.getItemAtPosition(i).toString()))
                lista.performItemClick(lista.getChildAt(i), i, i);
    }

    private void aplicar() {
        // Every filter the tests apply keeps Bebidas listed, so its row reappearing marks the end
        // of the reload.
        escenario.pulsarBoton(DialogInterface.BUTTON_POSITIVE);
        escenario.esperar(() -> escenario.vista("Bebidas") != null);
    }

    /** Selects the entry that reads texto in the spinner of the screen, as picked from its list. */
    private void elegir(Spinner lista, String texto) {
        // When labels repeat, the last matching index wins. esperar with no condition lets the
        // work started by the selection run.
        for (int i = 0; i < lista.getCount(); i++)
            if (texto.equals(lista.getItemAtPosition(i).toString()))
                lista.setSelection(i);
        escenario.esperar();
    }

    private static void tocar(View v, int accion, float... xy) {
        // xy holds x,y pairs, one pair per finger, and pointer ids run from 0. An odd trailing
        // value is ignored by the integer division.
        int dedos = xy.length / 2;
        MotionEvent.PointerProperties[] propiedades = new MotionEvent.PointerProperties[dedos];
        MotionEvent.PointerCoords[] puntos = new MotionEvent.PointerCoords[dedos];
        for (int i = 0; i < dedos; i++) {
            propiedades[i] = new MotionEvent.PointerProperties();
            propiedades[i].id = i;
            puntos[i] = new MotionEvent.PointerCoords();
            puntos[i].x = xy[2 * i];
            puntos[i].y = xy[2 * i + 1];
        }
        // The down and event times are 0, and the remaining fields are zero except the x and y
        // precision of 1.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, dedos, propiedades, puntos, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The grid card of the product with that name. */
    private View tarjeta(String nombre) {
        // The name view found on screen is climbed up to its enclosing viewflipperCatalogo, which
        // is the whole card.
        return alrededor(mostrado(escenario, nombre), R.id.viewflipperCatalogo);
    }

    /** The name on the grid's first card, once shown. */
    private String primera(CatalogoGrid grid) {
        // This is null while position 0 is not bound, so the esperar that calls it simply retries.
        RecyclerView.ViewHolder fila = ((RecyclerView) grid.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0);
        return fila == null ? null : ((TextView) fila.itemView.findViewById(R.id.txtCatalogoProductoNombre)).getText().toString();
    }

    /** The cards of the grid catalogue, once its first page has loaded. */
    private RecyclerView.Adapter<?> tarjetas(CatalogoGrid grid) {
        RecyclerView lista = grid.findViewById(R.id.recyclerView);
        // Waits for a non-empty adapter, so tarjetas can't be used to check a grid that should be
        // empty.
        escenario.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        return lista.getAdapter();
    }

    /** Taps the product page's share button and gives the text it hands to the chooser. */
    private String compartido(Catalogo catalogo) {
        escenario.pulsar(R.id.btnCatalogoShare);
        // The share button starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent compartir = shadowOf(catalogo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        return compartir.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String texto(int id) {
        // This reads from whichever screen is in front now, not from a screen captured earlier.
        return ((TextView) escenario.pantalla().findViewById(id)).getText().toString();
    }
}
