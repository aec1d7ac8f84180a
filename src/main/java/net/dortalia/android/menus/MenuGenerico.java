/*
 * Handles the shared options menu of the catalogue and order screens. An activity creates a
 * MenuGenerico, fills the public fields of its Categorias with the current session, company,
 * branch, currency, rate and filters, then passes each selected MenuItem to Select. Select either
 * opens a dialog, or starts the target activity with those fields as Bundle extras and finishes
 * the current one, so screens replace each other instead of stacking. Atras rebuilds the previous
 * search or category screen the same way.
 */
package net.dortalia.android.menus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;

import net.dortalia.android.App;
import net.dortalia.android.Catalogo;
import net.dortalia.android.CatalogoGrid;
import net.dortalia.android.Clientes;
import net.dortalia.android.MenuPrincipal;
import net.dortalia.android.PedidoActual;
import net.dortalia.android.Pedidos;
import net.dortalia.android.R;
import net.dortalia.android.Search;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Funciones;

/*

   Esta clase contiene las funciones compartidas por el menú de las actividades
   de la aplicación ordenadas por categorias

*/

@SuppressWarnings({"WeakerAccess", "unused"})
public class MenuGenerico {

    // One Categorias per activity; callers set its fields before calling Select or Atras.
    public final Categorias Categoria;

    public MenuGenerico(Activity activity, Funciones f) {
        this.Categoria = new Categorias(activity, f);
    }

    /******************************************************************************
     *
     * Categorías
     *
     ******************************************************************************/

    // Clase anidada Categoría
    public static class Categorias {
        final Activity activity;
        final Funciones f;
        /**
         * True while an order is being taken; it blocks starting a new order and is required to
         * open the current one.
         */
        public boolean tomarpedido = false;
        /**
         * When true, Atras only finishes the activity without opening another screen.
         */
        public boolean only_show_information = false;
        public String idsession = "";
        /**
         * Starts as an empty string, not null, so Atras goes to Search unless a caller sets it to
         * null.
         */
        public String buscar = "";
        public String currency = "";
        public String observaciones = "";
        public long idempresa = 0;
        public long idempresasucursal = 0;
        public ArrayList<String> idmarcas = new ArrayList<>();
        public ArrayList<String> idfabricantes = new ArrayList<>();
        public int idcategoria = 0;
        public int idtemporada = 0;
        public int seleccion = 0;
        /**
         * Exchange rate sent along with currency; 1 is the starting value.
         */
        public double rate = 1D;

        /**
         * Base address for the help web view; Select passes it as is, with nothing added after the
         * query key.
         */
        public String urlHelp = "https://www.help-portal.example/mobile/help.aspx?q=";


        public Categorias(Activity activity, Funciones f) {
            this.activity = activity;
            this.f = f;
        }

        // Permite seleccionar una opción del menú
        public void Select(MenuItem item, boolean enCuadricula) {
            // An empty currency is replaced by the base currency before any extras are built, so
            // every started screen receives one.
            if (f.EsVacio(currency))
                currency = f.MonedaBase;

            final int itemId = item.getItemId();
            // Ids matched by none of the branches below do nothing.
            if (itemId == R.id.menuprincipal) {
                Intent intento = new Intent(activity, MenuPrincipal.class);
                activity.startActivity(intento);
                activity.finish();
            } else if (itemId == R.id.menutomarpedido) {
                // Goes to the customer list to start an order, passing the session from Funciones
                // rather than the idsession field.
                if (!tomarpedido) {
                    Intent intent = new Intent(activity, Clientes.class);
                    Bundle b = new Bundle();
                    b.putString("idsession", f.getIdSession());
                    b.putBoolean("acciontomarpedido", true);
                    intent.putExtras(b);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    f.AlertDialog(activity.getString(R.string.YaHayPedidoCurso));
                }
            } else if (itemId == R.id.menupedidoactual) {
                // Opens the current order with the full order state; without an order in progress,
                // only a warning is shown.
                if (tomarpedido) {
                    Intent intent = new Intent(activity, PedidoActual.class);
                    Bundle b = new Bundle();
                    b.putString("idsession", idsession);
                    b.putLong("idempresa", idempresa);
                    b.putBoolean("tomarpedido", tomarpedido);
                    b.putString("observaciones", observaciones);
                    b.putLong("idempresasucursal", idempresasucursal);
                    b.putString("currency", currency);
                    b.putDouble("rate", rate);
                    intent.putExtras(b);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    f.AlertDialog(activity.getString(R.string.DebeCrearPedido));
                }
            } else if (itemId == R.id.menupedidos) {
                Intent intent = new Intent(activity, Pedidos.class);
                activity.startActivity(intent);
                activity.finish();
            } else if (itemId == R.id.menucategorias) {
                // Fully qualified because this nested class shares the Categorias name.
                Intent i = new Intent(activity, net.dortalia.android.Categorias.class);
                Bundle b = new Bundle();
                b.putString("idsession", idsession);
                b.putLong("idempresa", idempresa);
                b.putBoolean("tomarpedido", tomarpedido);
                b.putString("observaciones", observaciones);
                b.putLong("idempresasucursal", idempresasucursal);
                b.putString("currency", currency);
                b.putDouble("rate", rate);
                i.putExtras(b);
                activity.startActivity(i);
                activity.finish();
            } else if (itemId == R.id.menuclientes) {
                Intent i = new Intent(activity, Clientes.class);
                activity.startActivity(i);
                activity.finish();
            } else if (itemId == R.id.menudescargarproductos) {
                Context ApplicationContext = activity.getApplicationContext();
                // The catalogue PDF needs a connection; without one an error dialog is shown and
                // the activity stays open.
                if (f.isNetworkAvailable(ApplicationContext))
                    f.AlertDialogCatalogoPdf(idempresa, currency);
                else
                    f.AlertDialog(R.string.ErrorSinConexion);
            } else if (itemId == R.id.menusearch) {
                boolean solosupermercado = true;

                // The search dialog always gets solosupermercado set to true and the current order
                // state; the activity is not finished.
                f.AlertSearchDialog(activity, solosupermercado, true, this.tomarpedido, idsession, idempresa
                        , observaciones, currency, rate, idempresasucursal);

            } else if (itemId == R.id.menuacercade) {
                f.AcercaDeDialog(activity);
            } else if (itemId == R.id.menuayuda) {
                f.AlertWebViewDialog(urlHelp);
            } else if (itemId == R.id.menugrid) {
                Intent i;

                // The choice is saved as "1" or "0" under catalogo_en_cuadricula so it persists,
                // and it also picks CatalogoGrid or Catalogo. The bundle carries the brand, maker,
                // category, season and selection filters, so the catalogue reopens with the same
                // view.
                if (enCuadricula) {
                    Configuracion.set(App.GlobalContext.get(), Config.catalogo_en_cuadricula, "1");
                    i = new Intent(activity, CatalogoGrid.class);
                } else {
                    Configuracion.set(App.GlobalContext.get(), Config.catalogo_en_cuadricula, "0");
                    i = new Intent(activity, Catalogo.class);
                }

                Bundle b = new Bundle();
                b.putString("observaciones", observaciones);
                b.putString("idsession", idsession);
                b.putLong("idempresa", idempresa);
                b.putStringArrayList("idmarcas", idmarcas);
                b.putStringArrayList("idfabricantes", idfabricantes);
                b.putInt("seleccion", seleccion);
                b.putInt("idcategoria", idcategoria);
                b.putInt("idtemporada", idtemporada);
                b.putBoolean("tomarpedido", tomarpedido);
                b.putString("currency", currency);
                b.putDouble("rate", rate);
                i.putExtras(b);
                activity.startActivity(i);
                activity.finish();

            } else if (itemId == android.R.id.home) {
                // The action bar's home/up item behaves like Atras.
                Atras();
            }
        }

        // Permite regresar a la ventana anterior
        public void Atras() {
            Intent intent;
            Bundle b = new Bundle();

            // The else below pairs with the buscar check, not this one: with only_show_information
            // set, neither screen starts and only finish runs.
            if (!only_show_information)
                if (buscar != null) {
                    // Returns to product search with the search text and filters; category, season
                    // and selection are not sent.
                    intent = new Intent(activity, Search.class);
                    b.putString("activityname", "Categorias");
                    b.putString("buscar", buscar);
                    b.putString("opcion", "productos");
                    b.putString("idsession", idsession);
                    b.putLong("idempresa", idempresa);
                    b.putStringArrayList("idmarcas", idmarcas);
                    b.putStringArrayList("idfabricantes", idfabricantes);
                    b.putString("observaciones", observaciones);
                    b.putLong("idempresasucursal", idempresasucursal);
                    b.putString("currency", currency);
                    b.putDouble("rate", rate);
                    b.putBoolean("tomarpedido", tomarpedido);
                    intent.putExtras(b);
                    activity.startActivity(intent);
                } else {
                    // With buscar null, the category screen reopens with category, season and
                    // selection restored.
                    intent = new Intent(activity, net.dortalia.android.Categorias.class);
                    b.putLong("idempresa", idempresa);
                    b.putStringArrayList("idmarcas", idmarcas);
                    b.putStringArrayList("idfabricantes", idfabricantes);
                    b.putInt("idcategoria", idcategoria);
                    b.putInt("idtemporada", idtemporada);
                    b.putString("observaciones", observaciones);
                    b.putLong("idempresasucursal", idempresasucursal);
                    b.putString("idsession", idsession);
                    b.putBoolean("tomarpedido", tomarpedido);
                    b.putString("currency", currency);
                    b.putDouble("rate", rate);
                    b.putInt("seleccion", seleccion);
                    intent.putExtras(b);
                    activity.startActivity(intent);
                }
            // Runs in every case, so the current screen always closes.
            activity.finish();
        }

    }

}
