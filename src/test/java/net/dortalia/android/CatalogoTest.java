package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue (Categorias, Catalogo, CatalogoGrid, PictureViewer, Search), from the seed account synced. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void lasCategoriasYTemporadasCuentanSusProductosYAbrenElCatalogo() {
        catalogo();

        assertEquals("8.00", total("Todos"));
        assertEquals("1.00", total("Ofertas"));
        assertEquals("3.00", total("Alimentos"));
        assertEquals("3.00", total("Bebidas"));
        assertEquals("1.00", total("Limpieza"));
        escenario.pulsar("Temporadas");
        escenario.esperar(() -> escenario.vista("Navidad") != null);
        assertEquals("2.00", total("Navidad"));
        assertEquals("6.00", total("Todo el año"));
        Catalogo catalogo = escenario.pulsar("Navidad");
        assertEquals("Navidad - Página 1 de 2", texto(R.id.txtCatalogoProductoPaginado));
        assertEquals("Aceite vegetal 1 L", texto(R.id.txtCatalogoProductoNombre));
    }

    @Test
    public void filtrarPorFabricanteYMarcaCambiaLosTotalesYQuitarFiltroLosDevuelve() {
        catalogo();
        escenario.pulsar(R.id.btnFiltrarFabricante);
        elegir("Industrias Norte (4)");
        aplicar();

        assertEquals("2.00", total("Bebidas"));
        assertEquals("1.00", total("Limpieza"));
        assertNull(escenario.vista("Alimentos"));
        escenario.pulsar(R.id.btnFiltrarMarca);
        elegir("Sol Andino (2)");
        aplicar();
        assertEquals("2.00", total("Bebidas"));
        assertNull(escenario.vista("Limpieza"));

        escenario.pulsar(R.id.btnQuitarFiltro);
        escenario.esperar(() -> escenario.vista("Alimentos") != null);
        assertEquals("3.00", total("Bebidas"));
        assertFalse(escenario.pantalla().findViewById(R.id.btnQuitarFiltro).isShown());
    }

    @Test
    public void elMenuCambiaEntreListaYCuadriculaConservandoElFiltroYLaEleccion() {
        catalogo();
        escenario.pulsar(R.id.btnFiltrarFabricante);
        elegir("Industrias Norte (4)");
        aplicar();
        escenario.pulsar("Bebidas");
        assertEquals("Bebidas - Página 1 de 2", texto(R.id.txtCatalogoProductoPaginado));

        CatalogoGrid grid = escenario.menu(R.id.menugrid);
        assertEquals(2, tarjetas(grid).getItemCount());
        escenario.atras();
        assertEquals("2.00", total("Bebidas"));
        tarjetas(escenario.pulsar("Bebidas"));

        escenario.menu(R.id.menugrid);
        assertEquals("Bebidas - Página 1 de 2", texto(R.id.txtCatalogoProductoPaginado));
        escenario.atras();
        assertEquals("2.00", total("Bebidas"));
        assertTrue(escenario.pulsar("Bebidas") instanceof Catalogo);
    }

    private Categorias catalogo() {
        escenario.cuentaSincronizada();
        escenario.pulsar("Cerrar");
        escenario.pulsar(R.id.layoutCatalogo);
        Categorias categorias = escenario.pulsar("USD");
        escenario.esperar(() -> escenario.vista("Bebidas") != null);
        return categorias;
    }

    /** The product count of the category or season row with that name. */
    private String total(String nombre) {
        escenario.esperar(() -> escenario.vista(nombre) != null);
        View fila = (View) escenario.vista(nombre).getParent();
        return ((TextView) fila.findViewById(R.id.txtCategoriaTotal)).getText().toString();
    }

    /** Ticks the entry of the list in the dialog in front. */
    private void elegir(String texto) {
        ListView lista = ((AlertDialog) escenario.dialogo()).getListView();
        for (int i = 0; i < lista.getCount(); i++)
            if (texto.equals(lista.getItemAtPosition(i).toString()))
                lista.performItemClick(lista.getChildAt(i), i, i);
    }

    private void aplicar() {
        ((AlertDialog) escenario.dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        escenario.seguir();
        escenario.esperar(() -> escenario.vista("Bebidas") != null);
    }

    /** The cards of the grid catalogue, once its first page has loaded. */
    private RecyclerView.Adapter<?> tarjetas(CatalogoGrid grid) {
        RecyclerView lista = grid.findViewById(R.id.recyclerView);
        escenario.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        return lista.getAdapter();
    }

    private String texto(int id) {
        return ((TextView) escenario.pantalla().findViewById(id)).getText().toString();
    }
}
