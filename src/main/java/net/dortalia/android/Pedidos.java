/*
 * Activity that lists orders in tabs that swipe through a ViewPager2. onCreate reads its options
 * from the intent extras and then from saved state, picks which tabs to keep from the account
 * profile and three flags from Funciones, removes the others from the inflated TabLayout and
 * builds a matching list of titles. onPostCreate then attaches the adapter, a listener that opens
 * the help showcase, and a TabLayoutMediator. Buttons, menu items and Back each start another
 * activity and finish this one.
 */
package net.dortalia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.adapters.AdapterTabPedidos;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class Pedidos extends AppCompatActivity
{
	Context context = null;
	Funciones f = null;
	Cuentas cuenta;
	long idempresa = 0;
	/**
	 * Start as the Funciones settings and are then narrowed by the profile and tab choice in
	 * onCreate; the final values go to the adapter.
	 */
	boolean mostraragotados, mostrarcobro, mostraralmacen;
	/**
	 * Tab index to select in onPostCreate; it comes from extras or saved state and is not updated
	 * when the user switches tabs.
	 */
	int seleccion = 0;
	boolean cobrar = false;
	String seleccionfacturas = "";
	String currency = "";
	String search = "";
	/**
	 * Only carried through extras and saved state here.
	 */
	long idpedidofacturado = 0;
	
	Button btnSincronizar, btnTomarPedido;
	TabLayout layoutTabPedidos;
	ViewPager2 viewPager;
	AdapterTabPedidos adapterTabPedidos;
	List<String> titulos = null;

	private static final String TAG = "Pedidos";
	private String tabNameSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		context = this;
		f = new Funciones(context);
		
		// super.onCreate is still called before returning, because Android throws if an activity's
		// onCreate skips it.
		if (App.getID() == 0 || f.Cuenta.getId() == 0) {
			startActivity(new Intent(context, Main.class));
			finish();
			super.onCreate(savedInstanceState);
			return;
		}
			
		cuenta = f.Cuenta;
		f.ActionBar(R.string.Pedidos);

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			idempresa = extras.getLong("idempresa");
			idpedidofacturado = extras.getLong("idpedidofacturado");
			seleccion = extras.getInt("seleccion");
			tabNameSelected = extras.getString("tabNameShowCase");
			search = extras.getString("search");
			cobrar = extras.getBoolean("cobrar");
			seleccionfacturas = extras.getString("seleccionfacturas");
			currency = extras.getString("currency");
		}
		
		// Read after the extras, so restored state overrides the intent values; missing keys give
		// 0, false or null.
		if (savedInstanceState != null) {
			idempresa = savedInstanceState.getLong("idempresa");
			idpedidofacturado = savedInstanceState.getLong("idpedidofacturado");
			seleccion = savedInstanceState.getInt("seleccion");
			tabNameSelected = savedInstanceState.getString("tabNameShowCase");
			search = savedInstanceState.getString("search");
			cobrar = savedInstanceState.getBoolean("cobrar");
			seleccionfacturas = savedInstanceState.getString("seleccionfacturas");
			currency = savedInstanceState.getString("currency");
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pedidos);

		layoutTabPedidos = findViewById(R.id.layoutTabPedidos);
		btnSincronizar = findViewById(R.id.btnCuentaSincronizar);
		btnTomarPedido = findViewById(R.id.btnTomarPedido);
		viewPager = findViewById(R.id.viewPager);
		mostraragotados = f.SolicitarAgotados;
		mostraralmacen = f.MostrarAlmacen;
		mostrarcobro = f.MostrarCobros;

		// Both buttons leave the screen by finishing it, so Back does not return here.
		btnSincronizar.setOnClickListener(v ->{
			startActivity(new Intent(context, Prefs.class));
			finish();
		});
		
		btnTomarPedido.setOnClickListener(v ->{
			Intent intent = new Intent(context, Clientes.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("acciontomarpedido", true);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		});
		
		titulos = new ArrayList<>();
		
		// Client accounts never see the charge tab and always open on the first tab.
		if(cuenta.getPerfil().equals("cliente"))
		{
			titulos.add(getString(R.string.xSincronizar));
			mostrarcobro = false;
			// Each removal shifts the later tabs left, so the indices depend on the order of
			// earlier removals: removing 0 and then 2 from four tabs drops what were positions 0
			// and 3.
			layoutTabPedidos.removeTabAt(0);
			if(f.SolicitarAgotados) {
				titulos.add(getString(R.string.ProductosSolicitados));
				mostraralmacen = false;
				layoutTabPedidos.removeTabAt(2);
			}
			else {
				mostraralmacen = false;
				mostraragotados = false;
				layoutTabPedidos.removeTabAt(1);
				// Index 1 is removed twice because the first removal moves the next tab into
				// position 1.
				layoutTabPedidos.removeTabAt(1);
			}
				
			seleccion = 0;
		}
		else {
			// Each branch must leave as many tabs as titulos has entries, because the adapter is
			// sized from getTabCount and the mediator reads titulos by position; for example, 4
			// tabs minus 3 removals leaves 1 tab for 1 title.
			if(!mostrarcobro && !mostraralmacen && !mostraragotados) {
				titulos.add(getString(R.string.xSincronizar));
				layoutTabPedidos.removeTabAt(0);
				// After index 0 goes, indices 1 and 1 remove what were positions 2 and 3, leaving
				// only the sync tab.
				layoutTabPedidos.removeTabAt(1);
				layoutTabPedidos.removeTabAt(1);
			}
			else {
				if(!mostrarcobro && !mostraragotados) {
					titulos.add(getString(R.string.xSincronizar));
					titulos.add(getString(R.string.EnAlmacen));
					layoutTabPedidos.removeTabAt(0);
					layoutTabPedidos.removeTabAt(1);
				}
				else if(!mostraralmacen && !mostraragotados) {
					titulos.add(getString(R.string.xCobrar));
					titulos.add(getString(R.string.xSincronizar));
					layoutTabPedidos.removeTabAt(2);
					layoutTabPedidos.removeTabAt(2);
				}
				else if(!mostrarcobro && !mostraralmacen) {
					titulos.add(getString(R.string.xSincronizar));
					titulos.add(getString(R.string.ProductosSolicitados));
					layoutTabPedidos.removeTabAt(0);
					layoutTabPedidos.removeTabAt(2);
				}				
				else if(!mostrarcobro) {
					titulos.add(getString(R.string.xSincronizar));
					titulos.add(getString(R.string.ProductosSolicitados));
					titulos.add(getString(R.string.EnAlmacen));
					layoutTabPedidos.removeTabAt(0);
				}
				else if(!mostraragotados) {
					titulos.add(getString(R.string.xCobrar));
					titulos.add(getString(R.string.xSincronizar));
					titulos.add(getString(R.string.EnAlmacen));
					layoutTabPedidos.removeTabAt(2);
				}
				else if(!mostraralmacen) {
					titulos.add(getString(R.string.xCobrar));
					titulos.add(getString(R.string.xSincronizar));
					titulos.add(getString(R.string.ProductosSolicitados));
					layoutTabPedidos.removeTabAt(3);
				}
				else {
					titulos.add(getString(R.string.xCobrar));
					titulos.add(getString(R.string.xSincronizar));
					titulos.add(getString(R.string.ProductosSolicitados));
					titulos.add(getString(R.string.EnAlmacen));
				}
			}

		}

		// With no tab name passed in, the default is the charge tab when it is shown and the sync
		// tab otherwise.
		if (f.EsVacio(tabNameSelected)) {
			if (mostrarcobro)
				tabNameSelected = context.getString(R.string.xCobrar);
			else
				tabNameSelected = context.getString(R.string.xSincronizar);
		}

		adapterTabPedidos = new AdapterTabPedidos(this, layoutTabPedidos.getTabCount(), idempresa, search, mostrarcobro, mostraralmacen, mostraragotados, tabNameSelected);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is cancelled and dismissed so it does not outlive the activity's window, and
		// the reference is cleared.
		if(f != null && f.dialog != null) {
			f.dialog.cancel();
			f.dialog.dismiss();
			f.dialog = null;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The adapter is attached here, after onCreate has finished building titulos and removing
		// tabs.
		viewPager.setAdapter(adapterTabPedidos);

		layoutTabPedidos.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (tab.getText() != null){
					tabNameSelected = tab.getText().toString();
					// Titles are compared ignoring case to pick the help-shown setting for that
					// tab; any other title falls back to the general orders key.
					Config viewCaseConfig = tabNameSelected.equalsIgnoreCase(context.getString(R.string.xCobrar)) ? Config.showViewCase_ModuloPedidosxCobrar :
							tabNameSelected.equalsIgnoreCase(context.getString(R.string.xSincronizar)) ? Config.showViewCase_ModuloPedidosxSincronizar :
									tabNameSelected.equalsIgnoreCase(context.getString(R.string.ProductosSolicitados)) ? Config.showViewCase_ModuloPedidosAgotados :
											tabNameSelected.equalsIgnoreCase(context.getString(R.string.EnAlmacen)) ? Config.showViewCase_ModuloPedidosAlmacen : Config.showViewCase_ModuloPedidos;

					// Help opens only while the stored value is "0" and no other showcase is on
					// screen.
					if (Configuracion.get(context, viewCaseConfig).equalsIgnoreCase("0") && !ShowCaseHelpView.Mostrando) {
						ShowCaseHelpView.ModuloPedidos((Activity) context, f, tabNameSelected);
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// The mediator rebuilds the tabs from the adapter's pages and names each one from titulos,
		// so titulos needs an entry for every page.
		new TabLayoutMediator(layoutTabPedidos, viewPager, (tab, position) -> tab.setText(titulos.get(position))).attach();

		// A company id puts the screen in charge mode for that company: the bar shows its name and
		// the tab strip is hidden.
		if(idempresa > 0) {
			Empresas empresas = new Empresas(context, f, cuenta, idempresa);
			f.ActionBar(getString(R.string.Cobrar) + " " + empresas.getNombre());
			layoutTabPedidos.setVisibility(View.GONE);
		}

		Log.d(TAG, "onCreate: Seleccion: " + seleccion);
		// The bounds check and the null check keep an index from the intent or a recreated screen
		// from selecting a tab that no longer exists.
		if (seleccion < layoutTabPedidos.getTabCount())
		{
			TabLayout.Tab t = layoutTabPedidos.getTabAt(seleccion);
			if (t != null)
				t.select();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		f.getCuentaSeleccionada();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the live tab position so the tab selection in onPostCreate restores it after
		// recreation.
		seleccion = layoutTabPedidos.getSelectedTabPosition();
			
		outState.putLong("idempresa", idempresa);
		outState.putString("tabNameShowCase", tabNameSelected);
		outState.putLong("idpedidofacturado", idpedidofacturado);
		outState.putInt("seleccion", seleccion);
		outState.putBoolean("cobrar", cobrar);
		outState.putString("seleccionfacturas", seleccionfacturas);
		outState.putString("currency", currency);
		outState.putString("search", search);
	}

	// Menu para los pedidos de productos
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menupedido, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the take-order entry is forced on; continue-shopping and the entry that reopens
		// this screen are hidden.
		menu.findItem(R.id.menuseguircomprando).setVisible(false);
		menu.findItem(R.id.menutomarpedido).setVisible(true);
		menu.findItem(R.id.menupedidos).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menuprincipal) {
			startActivity(new Intent(context, MenuPrincipal.class));
			finish();
		} else if (id == R.id.menutomarpedido) {
			Intent intent = new Intent(this, Clientes.class);
			Bundle bundle = new Bundle();
			bundle.putString("idsession", f.getIdSession());
			bundle.putBoolean("acciontomarpedido", true);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else if (id == R.id.menupedidos) {
			startActivity(new Intent(context, Pedidos.class));
			finish();
		} else if (id == R.id.menusincronizar) {
			startActivity(new Intent(context, Prefs.class));
			finish();
		} else if (id == R.id.menusearch) {
			// Opens the search dialog with the current session and the currency taken from extras
			// or saved state.
			f.AlertSearchDialog(this, true, false, false, f.getIdSession(), 0L, "", currency, 0.0, 0L);
		} else if (id == R.id.menuayuda) {
			// Shows help for the tab that is currently selected, whether or not it was shown
			// before.
			ShowCaseHelpView.ModuloPedidos(this, f, tabNameSelected);
		} else if (id == R.id.menuacercade) {
			f.AcercaDeDialog(this);
		} else if (id == android.R.id.home) {
			Atras();
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is handled by Atras instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Atras();
			return false;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	void Atras()
	{
		// In charge mode with the first tab recorded, Back reopens this screen without extras, so
		// it comes back in normal mode; in all other cases it goes to the main menu.
		if (cobrar && seleccion == 0)
			startActivity(new Intent(context, Pedidos.class));
		else
			startActivity(new Intent(context, MenuPrincipal.class));
		finish();
	}
}
