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
        escenario.cuentaSincronizada();
        escenario.pulsar("Cerrar");
        escenario.pulsar(net.dortalia.android.R.id.layoutCatalogo);
        escenario.pulsar("USD");
        escenario.esperar(() -> escenario.vista("Bebidas") != null);
        volcar("categorias");
        escenario.pulsar("Temporadas");
        escenario.esperar(() -> escenario.vista("Navidad") != null);
        volcar("temporadas");
        escenario.pulsar("Categorías");
        escenario.pulsar("Bebidas");
        volcar("catalogo");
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
