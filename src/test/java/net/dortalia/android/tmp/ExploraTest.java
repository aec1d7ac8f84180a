package net.dortalia.android.tmp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dortalia.android.Escenario;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExploraTest {
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void explora() {
        long t = System.currentTimeMillis();
        escenario.servidor().setOpcion("demo", "VentaMultiEmpaque", "1");
        escenario.servidor().setOpcion("demo", "MultiAlmacenHabilitado", "1");
        escenario.servidor().setOpcion("demo", "PuedeCambiarListaPrecioxProducto", "1");
        escenario.cuentaSincronizada();
        escenario.pulsar("Cerrar");
        escenario.pulsar(net.dortalia.android.R.id.layoutCatalogo);
        escenario.pulsar("USD");
        escenario.pulsar("Bebidas");
        escenario.pulsar(net.dortalia.android.R.id.btnCatalogoMasInformacion);
        escenario.esperar();
        volcar("catalogo");
        escenario.pulsar(net.dortalia.android.R.id.txtCatalogoProductoDescuentoPorUnidades);
        volcar("rango");
        escenario.atras();
        escenario.atras();
        escenario.pulsar("Ofertas");
        volcar("ofertas");
    }

    void volcar(String titulo) {
        Activity a = escenario.pantalla();
        System.out.println("XX === " + titulo + " " + a.getClass().getSimpleName() + " mostrando=" + ShowCaseHelpView.Mostrando);
        dump(a.getWindow().getDecorView(), "");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("XX dialog " + d.isShowing());
            if (d.isShowing()) dump(d.getWindow().getDecorView(), "  ");
        }
    }

    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println("XX " + ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
