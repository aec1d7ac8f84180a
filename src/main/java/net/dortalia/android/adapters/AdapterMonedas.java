/*
 * Shows one card per currency with its ISO code and, when MostrarTipoCambio is set, its exchange
 * rate formatted to four decimals. Tapping the card or its button forwards the company, session,
 * order flags, chosen currency and rate to the next screen and finishes the current activity. The
 * next screen is PedidoActual when crearpedido is set, otherwise Categorias. The first card can
 * also open a one-time showcase help overlay.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.List;

import net.dortalia.android.Categorias;
import net.dortalia.android.PedidoActual;
import net.dortalia.android.R;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Monedas;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class AdapterMonedas extends BaseAdapter {
	private final Activity activity;
	private final List<Monedas> monedas;
	private final Funciones f;
	private final long idempresa;
	private final String idsession;
	/**
	 * Selects the target screen on tap: PedidoActual when true, Categorias when false.
	 */
	private final boolean crearpedido;
	/**
	 * Not used to make any choice here; it is passed on unchanged to the next screen.
	 */
	private final boolean tomarpedido;
	
	public AdapterMonedas(Activity _activity, Funciones _f, long _idempresa, String _idsession, boolean _crearpedido, boolean _tomarpedido, List<Monedas> _monedas) {
		this.activity = _activity;
		this.f = _f;
		this.monedas = _monedas;
		this.idempresa = _idempresa;
		this.idsession = _idsession;
		this.crearpedido = _crearpedido;
		this.tomarpedido = _tomarpedido;
	}
	
	@Override
	public int getCount() {
		return monedas.size();
	}
	
	@Override
	public Monedas getItem(int position) {
		return monedas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) { v = LayoutInflater.from(activity).inflate(R.layout.monedas_cards, parent, false); }
		
		final Monedas moneda = getItem(position);
		
		final CardView vwMoneda = v.findViewById(R.id.cardMoneda);
		final TextView lblMoneda = v.findViewById(R.id.txtMoneda);
		final TextView lblMonedaTipoCambio = v.findViewById(R.id.txtMonedaTipoCambio);
		final Button btnTomarPedido = v.findViewById(R.id.btnMonedaTomarPedido);

		lblMoneda.setText(moneda.ISO);
		boolean showTipoCambio = f.MostrarTipoCambio;

		//region Listener
		final View.OnClickListener listener = v1 -> {
			// The card and the button share this handler. It captures this position's moneda and
			// is set again on every bind, so recycled views never keep a stale currency.
			Bundle b = new Bundle();

			Intent intent;
			if(crearpedido) {
				intent = new Intent(activity, PedidoActual.class);
				// The crearpedido extra is added only on the PedidoActual path; Categorias never
				// receives it.
				b.putBoolean("crearpedido", true);

			} else {
				intent = new Intent(activity, Categorias.class);
			}

			b.putString("idsession", idsession);
			b.putLong("idempresa", idempresa);
			b.putBoolean("tomarpedido", tomarpedido);
			b.putString("currency", moneda.ISO);
			b.putDouble("rate", moneda.Rate);
			intent.putExtras(b);
			activity.startActivity(intent);
			// Finishing this activity keeps the currency list out of the back stack once a
			// currency has been chosen.
			activity.finish();
			//endregion
		};

		//region Tipo de Cambio
		if(showTipoCambio) {
			lblMonedaTipoCambio.setText(f.FormatNumber(moneda.Rate,4));
			lblMonedaTipoCambio.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly so recycled cards do not show a rate when the setting is off.
			lblMonedaTipoCambio.setVisibility(View.GONE);
		}
		//endregion
		
		vwMoneda.setOnClickListener(listener);
		btnTomarPedido.setOnClickListener(listener);

		//region Help Screen
		if (position == 0 && !ShowCaseHelpView.Mostrando && !Configuracion.get(activity, Config.showViewCase_Moneda).equalsIgnoreCase("1")) {
			// The help overlay is reached only for the first card, and only when no showcase is
			// already showing and the stored showViewCase_Moneda setting is not "1". The static
			// flag is set before showing so that repeated getView calls for position 0 do not open
			// the overlay twice.
			ShowCaseHelpView.Mostrando = true;
			ShowCaseHelpView.Moneda(activity, new ViewTarget(vwMoneda));
		}
		//endregion
		
		return v;
	}

}
