/*
 * Builds guided tours over an Activity with the ShowcaseView library. Each public static method
 * creates one ShowcaseView that blocks all touches and highlights a first target, then changes its
 * target, title, text and button label on each button press. Progress is counted in the shared
 * static asistente, which every method resets to 0 before building, so only one tour's step is
 * tracked at a time and starting a second tour restarts the count. Mostrando turns true once a
 * view is shown and false when the last step closes or building fails, and closing records "1"
 * under a tour-specific key through Configuracion.set. Targets come from the caller, from view ids
 * through getTarget, or from a plain 100 by 100 View that is added to the content view and moved
 * to computed pixel coordinates.
 */
package net.dortalia.android.showcaseViews;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.R;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Fabricantes;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Marcas;

/**
 * Holds only static fields and static methods, so every tour running in the process shares the
 * same step counter and the same shown flag.
 */
public class ShowCaseHelpView {
    /**
     * Log tag, used only by the Log.d calls in getTarget and ModuloPedidos.
     */
    private final static String TAG = "ShowCaseHelpView";
    /**
     * Step index of the running tour. Each click handler switches on it and then increments it,
     * and a value past the last case closes the tour. Some tours start it at 1 or add 2 in one
     * click so that a step is skipped. It is reset to 0 at the start of every method, so a new
     * tour started while another is open takes over the count.
     */
    public static int asistente;
    /**
     * Set true right after show() returns and false on a tour's final click or when building
     * throws. No method shown here reads it.
     */
    public static boolean Mostrando;

    /**
     * Sets nothing; with only static members, an instance gives access to no extra state.
     */
    public ShowCaseHelpView() {

    }


    /**
     * Three-screen tour: an intro pointing at a temporary arrow in the top-right corner, then
     * btnAgregar, then btnProbar. The fourth press closes it.
     */
    public static void Instalacion(final Activity activity) {
        asistente = 0;
        try {
            // The screen size is needed only to place the arrow against the right edge.
            Point point = Funciones.getScreenSize(activity);

            // The same 100 by 100 pixel params size the arrow and are passed to addContentView.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(100, 100);
            View arrow = new View(activity.getApplicationContext());
            // X is the screen width minus the arrow width, so the arrow sits flush against the
            // right edge. For example, a 1080 px wide screen gives x = 980.
            arrow.setX((int)point.x-100);
            arrow.setY(0);
            arrow.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_up_arrow, null));
            arrow.setLayoutParams(param);

            // The arrow has to be attached to the window before the ViewTarget built from it can
            // report an on-screen point for the highlight.
            activity.addContentView(arrow, param);
            Target targetarrow = new ViewTarget(arrow);

            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .withNewStyleShowcase()
                    .setTarget(targetarrow)
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCMainTitulo))
                    .setContentText(activity.getString(R.string.SVCMainTexto))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // Shows Siguiente until the last step switches the label to Cerrar.
            showcaseView.setButtonText(activity.getString(R.string.Siguiente));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs on every press before the switch, so the arrow is visible only
                            // on the opening screen and stays hidden for the later steps.
                            arrow.setVisibility(View.GONE);
                            // Screen shown = asistente + 1. Presses with asistente 0 and 1 move to
                            // the next target, and the press with asistente 2 closes the tour.
                            switch (asistente) {
                                case 0:
                                    try {
                                        // getTarget returns Target.NONE rather than throwing when
                                        // btnAgregar cannot be resolved. The catch therefore
                                        // mainly guards the setShowcase and getString calls.
                                        showcaseView.setShowcase(getTarget(R.id.btnAgregar, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCMainTituloAgregarCuenta));
                                        showcaseView.setContentText(activity.getString(R.string.SVCMainTextoAgregarCuenta));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    // Incremented outside the try, so a press always advances the
                                    // tour even when this step's calls threw.
                                    asistente++;
                                    break;
                                case 1:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.btnProbar, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCMainTituloProbarDemo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCMainTextoProbarDemo));
                                        // This is the final screen, so the button label changes to
                                        // Cerrar before the closing press.
                                        showcaseView.setButtonText(activity.getString(R.string.Cerrar));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                // Reached on the third press. It clears the flag, records
                                // completion and hides the view.
                                default:
                                    Mostrando = false;
                                    // Stores "1" under the main-screen key so the completion is
                                    // kept with the app's configuration.
                                    Configuracion.set(activity, Config.showViewCase_Main, "1");
                                    showcaseView.hide();
                                    break;
                            }
                        }
                    });
            showcaseView.show();
            // Set only after show() returns without throwing, so a failure inside show() leaves
            // the catch to set it false.
            Mostrando = true;
        } catch (Exception ex) {
            // Any exception while building or showing ends the tour before it starts; no click
            // handler will run.
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }
    /**
     * Three-screen tour whose targets both come from the caller. The first screen highlights
     * managerCuenta and the last highlights managerSync.
     */
    public static void CuentaEntrar(final Activity activity, Target managerCuenta, Target managerSync) {
        asistente = 0;
        try {
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(managerCuenta)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCMainEntrarCuentaTitulo))
                    .setContentText(activity.getString(R.string.SVCMainEntrarCuentaTexto))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // The label stays Siguiente for the first two screens.
            showcaseView.setButtonText(activity.getString(R.string.Siguiente));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Press with asistente 0 moves the highlight sideways, press 1 moves
                            // to managerSync, and press 2 closes.
                            switch (asistente){
                                case 0:
                                    // Keeps the current target's vertical position and only moves
                                    // the highlight horizontally to 150 px from the right edge.
                                    // For example, a 1080 px screen gives x = 930.
                                    showcaseView.setShowcaseX(Funciones.getScreenSize(activity).x-150);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCMainSincronizarModificarEliminarTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCMainSincronizarModificarEliminarTexto));
                                    asistente++;
                                    break;
                                case 1:
                                    // Animates the highlight onto the sync target supplied by the
                                    // caller.
                                    showcaseView.setShowcase(managerSync, true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCMainSincronizarAgregarSalirTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCMainSincronizarAgregarSalirTexto));
                                    showcaseView.setButtonText(activity.getString(R.string.Cerrar));
                                    // The last screen moves the button to the bottom-left corner,
                                    // using wrap-content size and pixel margins of left 30, top 0,
                                    // right 10, bottom 30.
                                    RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    rlps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    rlps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    rlps.setMargins(30, 0, 10, 30);
                                    // Applied together with the Cerrar label, so the button moves
                                    // only on the final screen.
                                    showcaseView.setButtonPosition(rlps);
                                    asistente++;
                                    break;
                                default:
                                    Mostrando = false;
                                    // Uses its own key, separate from the main-screen tour, so
                                    // each tour is recorded independently.
                                    Configuracion.set(activity, Config.showViewCase_EntrarCuenta, "1");
                                    showcaseView.hide();
                                    break;
                            }

                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }

    /**
     * Single-screen tour for any target. The caller supplies the title, the text and the key under
     * which "1" is recorded on close.
     */
    public static void Help(final Activity activity, String key, String titulo, String texto, Target item){
        asistente = 0;
        try {
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(item)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(titulo)
                    .setContentText(texto)
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // With only one screen, the button reads Cerrar from the start.
            showcaseView.setButtonText(activity.getString(R.string.Cerrar));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Mostrando = false;
                            // Uses the caller's key string directly instead of a fixed Config
                            // value.
                            Configuracion.set(activity, key, "1");
                            showcaseView.hide();
                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }
    /**
     * Single-screen tour over a caller-supplied target. It closes on the first press and records
     * the first-sync key.
     */
    public static void CuentaPrimeraSincronizacion(final Activity activity, Target item) {
        asistente = 0;
        try {
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(item)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCMainPrimeraSincronizacionTitulo))
                    .setContentText(activity.getString(R.string.SVCMainPrimeraSincronizacionText))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // The button is labelled Cerrar at once because there is no next step.
            showcaseView.setButtonText(activity.getString(R.string.Cerrar));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Mostrando = false;
                            Configuracion.set(activity, Config.showViewCase_PrimeraSincronizacion, "1");
                            showcaseView.hide();
                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }
    /**
     * Tour of up to five screens over the category list. The filter step is shown only when the
     * fabricantes or marcas listings return more than one entry.
     */
    public static void Categorias(final Activity activity, Funciones funciones, Cuentas cuenta) {
        asistente = 0;
        try {
            // Both listings are loaded before the view is built, and their sizes decide the
            // starting step and the filter screen's content.
            Fabricantes fabricantes = new Fabricantes(activity, funciones, cuenta);
            List<Fabricantes> mfabricantes = fabricantes.Listado("");
            Marcas marcas = new Marcas(activity, funciones, cuenta);
            List<Marcas> mmarcas = marcas.Listado("", new ArrayList<String>());
            // When neither list has more than one entry, the tour starts at asistente 1 and the
            // first press skips the filter step. For example, 1 fabricante and 0 marcas give a
            // start of 1.
            if(mfabricantes.size()<=1 && mmarcas.size()<=1)
                asistente++;

            // The arrow starts at (100, 0) with no background, so it acts only as an invisible
            // anchor until step 3 gives it the up-arrow drawable.
            final View arrow = new View(activity.getApplicationContext());
            arrow.setX((int)100);
            arrow.setY(0);
            arrow.setLayoutParams(new LinearLayout.LayoutParams(100,100));
            // The arrow must be attached so that the ViewTarget below, and the later ones built
            // from it, resolve a screen point.
            activity.addContentView(arrow, new LinearLayout.LayoutParams(100,100));

            Target target = new ViewTarget(arrow);
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(target)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCCategoriasTitulo))
                    .setContentText(activity.getString(R.string.SVCCategoriasText))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // The label stays Siguiente until case 3.
            showcaseView.setButtonText(activity.getString(R.string.Siguiente));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Press 0 shows the filter button, 1 the category name, 2 the product
                            // total, 3 the top-right menu, and the next press closes.
                            switch (asistente) {
                                case 0:
                                    try {
                                        // Case 0 is reached only when at least one list has more
                                        // than one entry, because otherwise the tour started at 1.
                                        // One of the three branches therefore always applies. When
                                        // both lists qualify, the fabricante button is shown with
                                        // text covering both.
                                        if(mfabricantes.size()>1 && mmarcas.size()>1) {
                                            showcaseView.setShowcase(getTarget(R.id.btnFiltrarFabricante, activity), true);
                                            showcaseView.setContentTitle(activity.getString(R.string.FiltrarFabricante));
                                            // The same text resource is reused in all three
                                            // branches, with its {CONTENT} placeholder filled by
                                            // the Spanish phrase for what can be filtered.
                                            showcaseView.setContentText(activity.getString(R.string.SVCFiltrarFabricanteText).replace("{CONTENT}"," el fabricante o la marca"));
                                        }else if(mfabricantes.size()>1){
                                            showcaseView.setShowcase(getTarget(R.id.btnFiltrarFabricante, activity), true);
                                            showcaseView.setContentTitle(activity.getString(R.string.FiltrarFabricante));
                                            showcaseView.setContentText(activity.getString(R.string.SVCFiltrarFabricanteText).replace("{CONTENT}"," el fabricante"));
                                        }else if(mmarcas.size()>1){
                                            // Only marcas qualify here, so the highlight moves to
                                            // the marca filter button with its own title.
                                            showcaseView.setShowcase(getTarget(R.id.btnFiltrarMarca, activity), true);
                                            showcaseView.setContentTitle(activity.getString(R.string.FiltrarMarcas));
                                            showcaseView.setContentText(activity.getString(R.string.SVCFiltrarFabricanteText).replace("{CONTENT}"," la marca"));
                                        }
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                    // Instead of highlighting txtCategoriaNombre directly, the
                                    // arrow is moved near it and highlighted.
                                    case 1:
                                    try {
                                        final Target managerMarcas = getTarget(R.id.txtCategoriaNombre, activity);
                                        arrow.setX((int)50);
                                        // Places the arrow 100 px above the point reported for
                                        // txtCategoriaNombre. A reported y of 600 gives an arrow y
                                        // of 500.
                                        arrow.setY((int)managerMarcas.getPoint().y-100);
                                        // A new ViewTarget is built after moving the arrow so that
                                        // the highlight picks up its new position.
                                        showcaseView.setShowcase(new ViewTarget(arrow), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.Categorias));
                                        showcaseView.setContentText(activity.getString(R.string.SVCCategoriaNombreText));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                case 2:
                                    try {
                                        final Target managerArrow = getTarget(R.id.txtCategoriaTotal, activity);
                                        // Moves the arrow to the right edge, 100 px above the
                                        // point reported for txtCategoriaTotal. For example, y 900
                                        // on a 1080 px screen gives (980, 800).
                                        arrow.setY((int)managerArrow.getPoint().y-100);
                                        arrow.setX((int)Funciones.getScreenSize(activity).x-100);
                                        showcaseView.setShowcase(new ViewTarget(arrow), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.Productos));
                                        showcaseView.setContentText(activity.getString(R.string.SVCCategoriaTotalText));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                // Moves the arrow back to the top-right corner and gives it the
                                // up-arrow drawable for the menu step, which is the last screen.
                                case 3:
                                    arrow.setX((int)Funciones.getScreenSize(activity).x-100);
                                    arrow.setY(0);
                                    arrow.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_up_arrow, null));
                                    showcaseView.setShowcase(new ViewTarget(arrow), true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCCategoriaMenuTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCCategoriaMenuText));
                                    showcaseView.setButtonText(activity.getString(R.string.Cerrar));
                                    asistente++;
                                    break;
                                // Reached on the fifth press, or on the fourth when the filter
                                // step was skipped. The arrow is hidden because it stays in the
                                // content view after the tour.
                                default:
                                    Mostrando = false;
                                    arrow.setVisibility(View.GONE);
                                    Configuracion.set(activity, Config.showViewCase_Categorias, "1");
                                    showcaseView.hide();
                                    break;
                            }
                        }
                    });

            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }

    /**
     * Single-screen tour over the caller's price target. The first press records the Moneda key
     * and hides the view.
     */
    public static void Moneda(final Activity activity, Target txtProductoPrecio) {
        asistente = 0;
        try {
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(txtProductoPrecio)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCMonedaTitulo))
                    .setContentText(activity.getString(R.string.SVCMonedaText))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // The button reads Cerrar because there is only one screen.
            showcaseView.setButtonText(activity.getString(R.string.Cerrar));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Mostrando = false;
                            Configuracion.set(activity, Config.showViewCase_Moneda, "1");
                            showcaseView.hide();
                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }
    /**
     * Six-screen tour of the main menu: account logo, catalog, actions, orders, clients, and
     * finally a search arrow at the top right.
     */
    public static void MenuPrincipal(final Activity activity) {
        asistente = 0;
        try {
            // The arrow is created up front so that the click handler can capture it, but it is
            // only positioned and attached at case 4.
            final View arrow = new View(activity.getApplicationContext());
            // The first target is resolved by id. A missing view yields Target.NONE through
            // getTarget rather than an exception.
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(getTarget(R.id.imgCuentaLogo, activity))
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCMenuPrincipalCuentaTitulo))
                    .setContentText(activity.getString(R.string.SVCMenuPrincipalCuentaTexto))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            showcaseView.setButtonText(activity.getString(R.string.Siguiente));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Presses 0 to 3 walk through four layouts by id, press 4 adds and
                            // shows the arrow, and the next press closes.
                            switch (asistente){
                                case 0:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.layoutCatalogo, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCMenuPrincipalCatalogoTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCMenuPrincipalCatalogoTexto));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                case 1:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.layoutAcciones, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCMenuPrincipalAccionesTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCMenuPrincipalAccionesTexto));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                case 2:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.layoutPedidos, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCMenuPrincipalPedidosTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCMenuPrincipalPedidosTexto));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                case 3:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.layoutClientes, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCMenuPrincipalClientesTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCMenuPrincipalClientesTexto));
                                        // The label stays Siguiente because the search step still
                                        // follows.
                                        showcaseView.setButtonText(activity.getString(R.string.Siguiente));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                case 4:
                                    // Places the arrow 200 px from the right edge at the top. For
                                    // example, a 1080 px screen gives x = 880.
                                    arrow.setX((int)Funciones.getScreenSize(activity).x-200);
                                    arrow.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_up_arrow, null));
                                    arrow.setY(0);
                                    arrow.setLayoutParams(new LinearLayout.LayoutParams(100,100));

                                    // The arrow is attached here, on the only press that reaches
                                    // case 4, so it is added to the content view once per tour.
                                    activity.addContentView(arrow, new LinearLayout.LayoutParams(100,100));
                                    showcaseView.setShowcase(new ViewTarget(arrow), true);
                                    showcaseView.setContentTitle(activity.getString(R.string.Buscar));
                                    showcaseView.setContentText(activity.getString(R.string.SVCBuscarText));
                                    // The search screen is the last one, so the label changes to
                                    // Cerrar.
                                    showcaseView.setButtonText(activity.getString(R.string.Cerrar));
                                    asistente++;
                                    break;
                                default:
                                    Mostrando = false;
                                    // By the time default runs, case 4 has attached the arrow, so
                                    // hiding it removes the leftover icon.
                                    arrow.setVisibility(View.GONE);
                                    Configuracion.set(activity, Config.showViewCase_MenuPrincipal, "1");
                                    showcaseView.hide();
                                    break;
                            }
                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }
    /**
     * Five-screen tour of a product page: photo, share button, name, more-information button, and
     * a top-right view switch.
     */
    public static void ProductoIndividual(final Activity activity, Funciones funciones) {
        asistente = 0;

        try {
            // When sharing is not shown, the tour starts at 1 and the first press skips the
            // share-button step.
            if(!funciones.MostrarShare)
                asistente++;

            // The screen size is captured once here and used in case 3.
            final Point point = Funciones.getScreenSize(activity);
            // The arrow is attached at once with no position or background and is only moved at
            // cases 1 and 3.
            final View arrow = new View(activity.getApplicationContext());
            arrow.setLayoutParams(new LinearLayout.LayoutParams(100,100));

            activity.addContentView(arrow, new LinearLayout.LayoutParams(100,100));

            Target target = getTarget(R.id.imgCatalogoProductoFoto, activity);
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(target)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCProductoFotoTitulo))
                    .setContentText(activity.getString(R.string.SVCProductoFotoTexto))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // The label stays Siguiente until case 3.
            showcaseView.setButtonText(activity.getString(R.string.Siguiente));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // From 0, the presses show share, name, more information and view
                            // switch, and the next press closes. When the tour starts at 1, the
                            // first press goes straight to the name step.
                            switch (asistente){
                                case 0:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.btnCatalogoShare, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCProductoCompartirTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCProductoCompartirText));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                case 1:
                                    View nombreProducto = activity.findViewById(R.id.txtCatalogoProductoNombre);
                                    // getLocationInWindow writes the view's top-left corner into a
                                    // two-element array.
                                    int[] location = new int[2];
                                    nombreProducto.getLocationInWindow(location);

                                    // Get the x, y location and store it in the location[] array
                                    // location[0] = x, location[1] = y.
                                    int x_cord = location[0];
                                    int y_cord = location[1];

                                    // Removing the background leaves the arrow as an invisible
                                    // anchor, so only the highlight circle shows over the product
                                    // name.
                                    arrow.setBackground(null);
                                    arrow.setX((int) x_cord);
                                    // Places the anchor at the name's left edge, 210 px above its
                                    // top. For example, a name at (40, 900) gives an anchor at
                                    // (40, 690).
                                    arrow.setY((int) y_cord - 210);
                                    // A new ViewTarget is built after moving the arrow so that the
                                    // highlight follows its new coordinates.
                                    showcaseView.setShowcase(new ViewTarget(arrow), true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCProductoNombreTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCProductoNombreText));
                                    asistente++;
                                    break;
                                case 2:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.btnCatalogoMasInformacion, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCProductoMasInformacionTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCProductoMasInformacionText));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                case 3:
                                    // Moves the arrow 250 px in from the right edge, using the
                                    // size captured at the start, and gives it the up-arrow
                                    // drawable. For example, a 1080 px screen gives x = 830.
                                    arrow.setX((int) point.x - 250);
                                    arrow.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_up_arrow, null));
                                    arrow.setY(0);
                                    showcaseView.setShowcase(new ViewTarget(arrow), true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCProductoCambiarVistaTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCProductoCambiarVistaText));
                                    // The view-switch step is last, so the label changes to
                                    // Cerrar.
                                    showcaseView.setButtonText(activity.getString(R.string.Cerrar));
                                    asistente++;
                                    break;
                                default:
                                    Mostrando = false;
                                    arrow.setVisibility(View.GONE);
                                    // Records the product-page key after hiding the arrow that
                                    // stays in the content view.
                                    Configuracion.set(activity, Config.showViewCase_Producto, "1");
                                    showcaseView.hide();
                                    break;
                            }
                        }
                    });


            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }
    /**
     * Single-screen tour for an orders module. Modulo is compared, ignoring case, with four string
     * resources, and each match selects a Config key, a target, a title and a text. Any other
     * value gets the general orders key with no target.
     */
    public static void ModuloPedidos(final Activity activity, Funciones funciones, String Modulo) {
        asistente=0;
        // Declared final and assigned exactly once in every branch, so that the click listener can
        // capture it.
        final Config key;
        // The arrow is sized by funciones.params. It is built before the branches because three of
        // them may use it as the target.
        final View arrow = new View(activity);
        arrow.setLayoutParams(funciones.params(100, 100));
        Target target;
        String title;
        String text;
        try{
            if(Modulo.equalsIgnoreCase(activity.getString(R.string.xCobrar))){
                key = Config.showViewCase_ModuloPedidosxCobrar;
                try {
                    target = getTarget(R.id.txtCobrarCliente, activity);
                    // Only when the view reports a positive x is the arrow used. It is placed at x
                    // 150, 100 px above the reported point, and becomes the target; otherwise the
                    // view's own target is kept.
                    if (target.getPoint().x > 0) {
                        arrow.setX((int) 150);
                        arrow.setY((int) target.getPoint().y - 100);
                        target = new ViewTarget(arrow);
                        Log.d(TAG, "PedidosPorCobrar: R.id.txtCobrarCliente OK");
                    }
                }catch (Exception ex){
                    // Any failure while resolving or positioning falls back to Target.NONE, so the
                    // tour still shows its title and text.
                    target = Target.NONE;
                    String error = Log.getStackTraceString(ex);
                }
                title = activity.getString(R.string.SVCPedidosPorCobrarClienteTitulo);
                text = activity.getString(R.string.SVCPedidosPorCobrarClienteText);
            }else if(Modulo.equalsIgnoreCase(activity.getString(R.string.xSincronizar))){
                key = Config.showViewCase_ModuloPedidosxSincronizar;
                try {
                    // The xSincronizar and ProductosSolicitados branches both anchor on
                    // txtPedidoCliente and differ only in key, title and text.
                    target = getTarget(R.id.txtPedidoCliente, activity);
                    if (target.getPoint().x > 0) {
                        arrow.setX((int) 150);
                        arrow.setY((int) target.getPoint().y - 100);
                        target = new ViewTarget(arrow);
                        Log.d(TAG, "PedidosPorCobrar: R.id.txtPedidoCliente OK");
                    }
                }catch (Exception ex){
                    target = Target.NONE;
                    String error = Log.getStackTraceString(ex);
                }
                title = activity.getString(R.string.SVCPedidosSincronizarTitulo);
                text = activity.getString(R.string.SVCPedidosSincronizarText);
            }else if(Modulo.equalsIgnoreCase(activity.getString(R.string.ProductosSolicitados))){
                key = Config.showViewCase_ModuloPedidosAgotados;
                try {
                    target = getTarget(R.id.txtPedidoCliente, activity);
                    if (target.getPoint().x > 0) {
                        arrow.setX((int) 150);
                        arrow.setY((int) target.getPoint().y - 100);
                        target = new ViewTarget(arrow);
                        Log.d(TAG, "PedidosPorCobrar: R.id.txtPedidoCliente OK");
                    }
                }catch (Exception ex){
                    target = Target.NONE;
                    String error = Log.getStackTraceString(ex);
                }
                title = activity.getString(R.string.SVCPedidosAgotadoTitulo);
                text = activity.getString(R.string.SVCPedidosAgotadoText);
            }else if(Modulo.equalsIgnoreCase(activity.getString(R.string.EnAlmacen))){
                key = Config.showViewCase_ModuloPedidosAlmacen;
                try {
                    target = getTarget(R.id.edtInputSearch, activity);
                    // For EnAlmacen the arrow goes at x 100 and at the same y as the search
                    // field's point, with no 100 px offset.
                    if (target.getPoint().x > 0) {
                        arrow.setX((int) 100);
                        arrow.setY((int) target.getPoint().y);
                        target = new ViewTarget(arrow);
                        Log.d(TAG, "PedidosPorCobrar: R.id.txtEnAlmacenNombreCliente OK");
                    }
                }catch (Exception ex){
                    target = Target.NONE;
                    String error = Log.getStackTraceString(ex);
                }
                title = activity.getString(R.string.SVCPedidosEnAlmacenTitulo);
                text = activity.getString(R.string.SVCPedidosEnAlmacenText);
            }else{
                key = Config.showViewCase_ModuloPedidos;
                target = Target.NONE;
                title = activity.getString(R.string.SVCPedidosTitulo);
                text = activity.getString(R.string.SVCPedidosText);
            }
            // Attached after the branch choice in every case, even when the arrow is not the
            // target.
            activity.addContentView(arrow, funciones.params(100, 100));
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(target)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // Only one screen, so the button reads Cerrar from the start.
            showcaseView.setButtonText(activity.getString(R.string.Cerrar));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hides the arrow along with the view, because it stays in the content
                            // view after the tour.
                            arrow.setVisibility(View.GONE);
                            Mostrando = false;
                            Configuracion.set(activity, key, "1");
                            showcaseView.hide();
                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }

    /**
     * Tour over caller-supplied targets on a receivable document: data block, amount owed, overdue
     * icon, actions, and an optional credit-note button.
     */
    public static void PedidosxCobrarForm(final Activity activity, ViewTarget lyDatosDocumento, ViewTarget txtTotalDebe, ViewTarget iconoVencido, ViewTarget lyAccionesDocumento, ViewTarget btnDocumentoNotaCredito) {
        asistente=0;
        try {
            View arrow = new View(activity.getApplicationContext());

            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(lyDatosDocumento)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCPedidosDocumentoTitulo))
                    .setContentText(activity.getString(R.string.SVCPedidosDocumentoText))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            // The label starts as Siguiente. Case 2 or case 3 switches it to Cerrar, depending on
            // whether a credit-note target was passed.
            showcaseView.setButtonText(activity.getString(R.string.Siguiente));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each press moves to the next supplied target in order, and the press
                            // after the last target closes.
                            switch (asistente){
                                case 0:
                                    showcaseView.setShowcase(txtTotalDebe, true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCPedidosDocumentoDebeTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCPedidosDocumentoDebeText));
                                    asistente++;
                                    break;
                                case 1:
                                    showcaseView.setShowcase(iconoVencido, true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCPedidosDocumentoVencidoTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCPedidosDocumentoVencidoText));
                                    asistente++;
                                    break;
                                case 2:
                                    showcaseView.setShowcase(lyAccionesDocumento, true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCPedidosDocumentoVerTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCPedidosDocumentoVerText));
                                    // With no credit-note target, this screen is the last one, so
                                    // the label changes to Cerrar here.
                                    if(btnDocumentoNotaCredito==null)
                                        showcaseView.setButtonText(activity.getString(R.string.Cerrar));

                                    asistente++;
                                    break;
                                case 3:
                                    // A null credit-note target skips the body, and because the if
                                    // contains the only break, control falls into default. The
                                    // press that reaches case 3 then closes the tour at once. With
                                    // a target, it is shown and the next press closes.
                                    if(btnDocumentoNotaCredito!=null) {
                                        showcaseView.setShowcase(btnDocumentoNotaCredito, true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCPedidosDocumentoNCTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCPedidosDocumentoNCText));
                                        showcaseView.setButtonText(activity.getString(R.string.Cerrar));
                                        asistente++;
                                        break;
                                    }
                                default:
                                    Mostrando = false;
                                    arrow.setVisibility(View.GONE);
                                    Configuracion.set(activity, Config.showViewCase_PedidosxCobrarForm, "1");
                                    showcaseView.hide();
                                    break;
                            }
                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
        }
    }
    /**
     * Tour of the client list: new-client anchor, portfolio title, sort control, an optional
     * client-card anchor, and a top-right search icon.
     */
    public static void Clientes(final Activity activity, Funciones funciones, Cuentas cuenta) {
        asistente = 0;
        try {
            // The first anchor sits at the fixed pixel position (440, 50), whatever the screen
            // size, with no background.
            View arrow = new View(activity.getApplicationContext());
            arrow.setLayoutParams(funciones.params(100, 100));
            arrow.setX((int) 440);
            arrow.setY((int) 50);

            // The arrow is attached with the same funciones.params size that was set on it.
            activity.addContentView(arrow, funciones.params(100, 100));
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .setTarget(new ViewTarget(arrow))
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setContentTitle(activity.getString(R.string.SVCClienteNuevoTitulo))
                    .setContentText(activity.getString(R.string.SVCClienteNuevoText))
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .build();
            showcaseView.setButtonText(activity.getString(R.string.Siguiente));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hidden on every press. Cases 2 and 3 make it visible again after
                            // repositioning.
                            arrow.setVisibility(View.GONE);
                            // Presses 0 and 1 move to views by id. Press 1 may jump past case 2,
                            // case 3 is last, and the next press closes.
                            switch (asistente) {
                                case 0:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.txtClienteTitulo, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCClienteCarteraTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCClienteCarteraText));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    asistente++;
                                    break;
                                case 1:
                                    try {
                                        showcaseView.setShowcase(getTarget(R.id.orderby, activity), true);
                                        showcaseView.setContentTitle(activity.getString(R.string.SVCClienteOrdenarTitulo));
                                        showcaseView.setContentText(activity.getString(R.string.SVCClienteOrdenarText));
                                        showcaseView.setButtonText(activity.getString(R.string.Siguiente));
                                    } catch (Exception ex) {
                                        String error = Log.getStackTraceString(ex);
                                    }
                                    // When Empresas.Total returns 0 or less, the extra increment
                                    // plus the one below raises asistente from 1 to 3, skipping
                                    // the client-card step.
                                    if(Empresas.Total(activity,funciones,cuenta)<=0L)
                                        asistente++;
                                    asistente++;
                                    break;
                                case 2:
                                    // Shows the arrow again at the fixed point (200, 400) as the
                                    // anchor for the client-card screen.
                                    arrow.setVisibility(View.VISIBLE);
                                    arrow.setX((int) 200);
                                    arrow.setY((int) 400);
                                    showcaseView.setShowcase(new ViewTarget(arrow), true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCClienteFichaTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCClienteFichaText));
                                    showcaseView.setButtonText(activity.getString(R.string.Siguiente));
                                    asistente++;
                                    break;
                                case 3:
                                    // Gives the arrow the up-arrow drawable and moves it 250 px in
                                    // from the right edge at the top. For example, a 1080 px
                                    // screen gives x = 830.
                                    arrow.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_up_arrow, null));
                                    arrow.setVisibility(View.VISIBLE);
                                    arrow.setX((int) Funciones.getScreenSize(activity).x - 250);
                                    arrow.setY(0);
                                    showcaseView.setShowcase(new ViewTarget(arrow), true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCClienteLupaTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCClienteLupaText));
                                    // This is the last screen, so the label changes to Cerrar.
                                    showcaseView.setButtonText(activity.getString(R.string.Cerrar));
                                    asistente++;
                                    break;
                                default:
                                    Mostrando = false;
                                    Configuracion.set(activity, Config.showViewCase_Cliente, "1");
                                    showcaseView.hide();
                                    break;
                            }
                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            // On a build failure this tour, unlike most here, also passes the exception to
            // funciones.SendMail along with funciones.Cuenta.
            funciones.SendMail(funciones.Cuenta, ex);
            String error = Log.getStackTraceString(ex);
        }
    }
    /**
     * Resolves a view id into a ViewTarget for the given activity. Any exception from building the
     * target or reading its point is replaced by Target.NONE, so callers always get a non-null
     * target. It logs x only when the point is positive.
     */
    private static Target getTarget(int id, Activity activity){
        Target target;
        try {
            target = new ViewTarget(id, activity);
            // Reading the point here makes a lookup failure surface inside this try, where it
            // becomes Target.NONE.
            if (target.getPoint().x > 0){
                Log.d(TAG, "getTarget: X: " +
                        target.getPoint().x);
            }

        }catch (Exception ex){
            target = Target.NONE;
        }
        return target;
    }
    /**
     * Five-screen tour of selected documents using four caller-supplied targets. The first screen
     * sets no target of its own, and the pronto-pago step is skipped when manager3 is null.
     */
    public static void CobrarDocumentosSeleccionados(final Activity activity, Funciones funciones, ViewTarget manager1, ViewTarget manager2, ViewTarget manager3, ViewTarget manager4) {
        asistente = 0;
        try {
            // The arrow is never attached or moved; it is only hidden when the tour closes.
            final View arrow = new View(activity.getApplicationContext());

            // The builder is given no target, so the opening screen shows only the title and text
            // over the blocked screen.
            final ShowcaseView showcaseView = new ShowcaseView.Builder(activity)
                    .withNewStyleShowcase()
                    .blockAllTouches()
                    .setStyle(R.style.CustomShowcaseThemeLight)
                    .setContentTitle(activity.getString(R.string.SVCDocumentoAbonoTitulo))
                    .setContentText(activity.getString(R.string.SVCDocumentoAbonoText))
                    .build();
            showcaseView.setButtonText(activity.getString(R.string.Siguiente));
            showcaseView.overrideButtonClick(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Presses 0 to 3 show manager1 to manager4 in order, with press 1
                            // possibly jumping past manager3. The press after manager4 closes the
                            // tour.
                            switch (asistente){
                                case 0:
                                    // Incrementing before the setShowcase call has the same effect
                                    // as after it, because the handler runs straight through with
                                    // no early exit.
                                    asistente++;
                                    showcaseView.setShowcase(manager1, true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCDocumentoAbonoParcialTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCDocumentoAbonoParcialText));
                                    break;
                                case 1:
                                    showcaseView.setShowcase(manager2, true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCDocumentoDeshacerTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCDocumentoDeshacerText));
                                    asistente++;
                                    // A null manager3 adds a second increment, raising asistente
                                    // from 1 to 3 so that the next press goes straight to
                                    // manager4.
                                    if(manager3==null)
                                        asistente++;
                                    break;
                                case 2:
                                    showcaseView.setShowcase(manager3, true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCDocumentoProntoPagoTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCDocumentoProntoPagoText));

                                    asistente++;
                                    break;
                                case 3:
                                    showcaseView.setShowcase(manager4, true);
                                    showcaseView.setContentTitle(activity.getString(R.string.SVCDocumentoBotonAgregarTitulo));
                                    showcaseView.setContentText(activity.getString(R.string.SVCDocumentoBotonAgregarText));
                                    showcaseView.setButtonText(activity.getString(R.string.Cerrar));
                                    // On the last screen the button moves to the bottom-left
                                    // corner with pixel margins of left 30, top 0, right 10,
                                    // bottom 30, the same placement as the final step of
                                    // CuentaEntrar.
                                    RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    rlps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    rlps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    rlps.setMargins(30, 0, 10, 30);
                                    showcaseView.setButtonPosition(rlps);
                                    asistente++;
                                    break;
                                // Reached on the fifth press, or on the fourth when manager3 was
                                // null.
                                default:
                                    Mostrando = false;
                                    arrow.setVisibility(View.GONE);
                                    Configuracion.set(activity, Config.showViewCase_DocumentosSeleccionados, "1");
                                    showcaseView.hide();
                                    break;
                            }
                        }
                    });
            showcaseView.show();
            Mostrando = true;
        } catch (Exception ex) {
            Mostrando = false;
            String error = Log.getStackTraceString(ex);
            // A build failure is passed to funciones.SendMail after the stack trace string is
            // built.
            funciones.SendMail(funciones.Cuenta, ex);
        }
    }
}
