/*
 * Binds a list of requested products into rows of the llego_mercancia_item layout, showing each
 * product's name, optional warehouse and packaging, current stock and a thumbnail. The thumbnail
 * is decoded from a local file when image download is enabled and the file exists; otherwise
 * loading is handed to getFotosOnline. When the adapter is built with the interested-parties flag,
 * each row's button opens a dialog that lists the companies interested in the product. Each
 * company in that dialog gets a link that starts a new order for it and a remove icon that marks
 * its request as deleted. The shared Funciones instance supplies feature flags, number formatting,
 * layout params and view factories used for every row.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import java.io.File;
import java.util.List;

import net.dortalia.android.General;
import net.dortalia.android.PedidoActual;
import net.dortalia.android.PictureViewer;
import net.dortalia.android.R;
import net.dortalia.android.funciones.Almacenes;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.ProductosFotos;
import net.dortalia.android.funciones.ProductosSolicitados;

public class AdapterLlegoMercancia extends BaseAdapter {
	private final Activity activity;
	private final List<ProductosSolicitados> productosList;
	private final Funciones f;
	private final Cuentas cuenta;
	/**
	 * Fixed per adapter: decides whether every row shows and wires the interested-parties button.
	 */
	private final boolean mostrar_boton_interesados;

	public AdapterLlegoMercancia(Activity activity, Funciones f, Cuentas cuenta, List<ProductosSolicitados> productosList, boolean mostrar_boton_interesados) {
		this.activity = activity;
		this.f = f;
		this.cuenta = cuenta;
		this.productosList = productosList;
		this.mostrar_boton_interesados = mostrar_boton_interesados;
	}
	
	@Override
	public int getCount() {return productosList.size();}
	
	@Override
	public ProductosSolicitados getItem(int position) { return productosList.get(position); }

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever productosList is reordered or shrinks.
		return position;
	}
	
	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		View v = convertView;

		// Recycled rows are reused as they are. A new row is inflated without attaching it to
		// parent, since the AdapterView adds it itself.
		if(v == null) { v = LayoutInflater.from(activity).inflate(R.layout.llego_mercancia_item, parent, false); }

		final ProductosSolicitados row = getItem(i);
		final TextView txtCatalogoProductoNombre = v.findViewById(R.id.txtCatalogoProductoNombre);
		final TextView txtCatalogoProductoAlmacen = v.findViewById(R.id.textViewAlmacen);
		final TextView txtCatalogoProductoInfo = v.findViewById(R.id.txtCatalogoProductoStock);
		final TextView btnCatalogoMasInformacion = v.findViewById(R.id.btnCatalogoMasInformacion);
		final ImageView imgCatalogoProductoFoto = v.findViewById(R.id.imgCatalogoProductoFoto);

		txtCatalogoProductoNombre.setText(row.Producto.getNombre());
		txtCatalogoProductoNombre.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorNegroDortaLia, null));

		// Accumulates HTML. It stays empty when neither multi-warehouse nor unit or multi-pack
		// selling is enabled, and then the warehouse view is hidden below.
		String almacen = "";

		if (f.MultiAlmacenHabilitado) {
			Almacenes alm = row.getAlmacen();
			almacen = "<strong>" + activity.getString(R.string.EnAlmacen)  + "</strong><br/>" + alm.Codigo + " " + alm.Nombre +"<br/>";
		}

		if (f.VentaxUnidad || f.VentaMultiEmpaque) {
			almacen += "<strong>" + activity.getString(R.string.Empaque)  + "</strong><br/>" + row.Empaque().getNombre();
		}

		// Visibility is set on both branches so a recycled row that once showed warehouse text
		// does not keep showing it.
		if (!f.EsVacio(almacen) ) {
			txtCatalogoProductoAlmacen.setText(HtmlCompat.fromHtml(almacen,HtmlCompat.FROM_HTML_MODE_LEGACY));
			txtCatalogoProductoAlmacen.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			txtCatalogoProductoAlmacen.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorNegroDortaLia, null));
			txtCatalogoProductoAlmacen.setVisibility(View.VISIBLE);
		}else{
			txtCatalogoProductoAlmacen.setVisibility(View.GONE);
		}

		//region Info

		String info = String.format("<p>%s<br/>%s</p>",
				activity.getString(R.string.FormularioProductoStockActual),
				f.FormatNumber(row.Producto.getStock(row.getIdAlmacen(),row.getIdEmpaque())));

		txtCatalogoProductoInfo.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorNegroDortaLia, null));
		txtCatalogoProductoInfo.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
		txtCatalogoProductoInfo.setText(HtmlCompat.fromHtml(info 	,HtmlCompat.FROM_HTML_MODE_LEGACY));

		//endregion

		imgCatalogoProductoFoto.setContentDescription(activity.getString(R.string.AmpliarFoto).replace("{file}", row.Producto.getNombre()));
		imgCatalogoProductoFoto.setMaxHeight(200);
		imgCatalogoProductoFoto.setMaxWidth(200);
		imgCatalogoProductoFoto.setAdjustViewBounds(true);

		// Only the first photo is used. get(0) requires getFotos(true) to return at least one
		// entry.
		final ProductosFotos fotos = row.Producto.getFotos(true).get(0);
		final File myFile = new File(fotos.getUrlThumb());

		// The local thumbnail is used only when downloading is enabled and the file is already on
		// disk; every other case goes to the online loader.
		if (f.DescargarImagen && myFile.exists()) {
			// Decoding is deferred to the view's message queue. The file is checked again there,
			// because it may be gone by the time the runnable runs.
			imgCatalogoProductoFoto.post(() -> {
				if (myFile.exists()) {
					imgCatalogoProductoFoto.setImageDrawable(f.DecodeFileToDrawable(myFile));
					imgCatalogoProductoFoto.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorBlanco, null));

					imgCatalogoProductoFoto.setOnClickListener(v1 -> {
						Bundle bundle = new Bundle();
						bundle.putLong("idproductofoto", fotos.getIdProductoFoto());
						Intent intent = new Intent(activity, PictureViewer.class);
						intent.putExtras(bundle);
						activity.startActivity(intent);
					});
				} else {
					imgCatalogoProductoFoto.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nophoto, null));
					// Clearing the listener stops a recycled row from opening the photo viewer for
					// a product shown earlier.
					imgCatalogoProductoFoto.setOnClickListener(null);
				}
			});
		} else {
			fotos.getFotosOnline(activity, row.getIdProducto(), imgCatalogoProductoFoto,null);
		}

		if (this.mostrar_boton_interesados) {
			btnCatalogoMasInformacion.setVisibility(View.VISIBLE);
			// The dialog and its rows are rebuilt on every click from the product's current
			// getInteresados list.
			btnCatalogoMasInformacion.setOnClickListener(v12 -> {

				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(R.drawable.icon);
				// The dialog is created before its rows so that each row's click handlers can
				// close it.
				final AlertDialog alert = builder.create();

				alert.setTitle(activity.getString(R.string.Interesados));

				LinearLayout linearLayout = new LinearLayout(activity);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setLayoutParams(f.params_margin(8));

				// One horizontal row is built per interested company id. Its weights 6, 3 and 1
				// out of a sum of 10 give the name, the create-order link and the remove icon
				// their share of the width.
				for (long id : row.Producto.getInteresados()) {
					final Empresas empresa = new Empresas(activity, f, cuenta, id);
					LinearLayout row1 = new LinearLayout(activity);
					row1.setOrientation(LinearLayout.HORIZONTAL);
					row1.setLayoutParams(f.params());
					row1.setWeightSum(10);

					// Texto con el nombre de la empresa.
					String nombreCliente = f.EsVacio(empresa.getNombre()) ? activity.getString(R.string.Desconocido) : empresa.getNombre();

					final String finalNombreCliente = nombreCliente;

					final TextView linkInteresado = f.ControlLabel(nombreCliente, Gravity.START, R.attr.Texto, 0, 0);

					linkInteresado.setLayoutParams(f.params_margin(8));
					linkInteresado.setPadding(0, 0, 0, 8);
					linkInteresado.setLayoutParams(f.paramswrap());
					linkInteresado.setEllipsize(TextUtils.TruncateAt.MIDDLE);

					TextView linkCrearPedido = f.ControlLabel(activity.getString(R.string.CrearPedido), Gravity.CENTER, R.attr.Link, 0, 0);

					linkCrearPedido.setLayoutParams(f.params_margin(8));
					linkCrearPedido.setPadding(0, 0, 0, 8);
					linkCrearPedido.setLayoutParams(f.paramswrap());
					linkCrearPedido.setClickable(true);
					linkCrearPedido.setFocusable(true);
					linkCrearPedido.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.botones, null));

					linkCrearPedido.setOnClickListener(view -> {

						// A company counts as unknown when its displayed name equals the
						// Desconocido string. That string replaces an empty company name above.
						if (!finalNombreCliente.equalsIgnoreCase(activity.getString(R.string.Desconocido))) {
							// For a known company, the dialog is closed, a new order screen is
							// started with these extras and the current activity is finished.
							alert.dismiss();

							//Nuevo Pedido
							Bundle dataBundle = new Bundle();
							dataBundle.putLong("idempresa", empresa.getIdEmpresa());
							dataBundle.putString("idsession", f.getIdSession());
							dataBundle.putBoolean("crearpedido", true);
							dataBundle.putBoolean("tomarpedido", true);

							dataBundle.putString("show", "monedas");
							dataBundle.putInt("i", 0);

							Intent intent;
							// Multi-currency mode, meaning EsMultiple is on and not disabled,
							// opens General with show set to monedas and no currency. Otherwise
							// PedidoActual opens directly with the base currency.
							if (f.EsMultiple && !f.EsMultipleDisabled) {
								intent = new Intent(activity, General.class);
							} else {
								dataBundle.putString("currency", f.MonedaBase);
								intent = new Intent(activity, PedidoActual.class);
							}

							intent.putExtras(dataBundle);

							activity.startActivity(intent);

							activity.finish();
						} else {
							// For an unknown company, the user is warned, the request is marked
							// deleted using the interested id and the dialog is closed.
							f.AlertDialog(R.string.ClienteDesconocido);

							//LLEGO MERCANCIA - Se actualiza la Base de Datos MarcarEliminado=1
							ProductosSolicitados.MarcarEliminado(activity, f, cuenta, id, row.Producto.getIdProducto());

							//LIMPIAR ALERTA
							alert.cancel();
							alert.dismiss();
						}
					});

					final ImageView imgBorrar = f.ControlImage(R.drawable.ic_remove_64);
					imgBorrar.setLayoutParams(f.paramswrap());
					imgBorrar.setPadding(0, 0, 0, 8);
					imgBorrar.setClickable(true);
					imgBorrar.setFocusable(true);

					// The remove icon first asks for confirmation. Choosing Cancelar only closes
					// the confirmation dialog.
					imgBorrar.setOnClickListener(view -> f.AlertDialogGo(activity.getString(R.string.Eliminar),
							activity.getString(R.string.PreguntaEliminarPedido),
							R.string.Eliminar,
							0,
							R.string.Cancelar,
							(dialog1, which) -> {

								// Removing the row updates the open dialog at once. productosList
								// and this adapter are not changed here.
								linearLayout.removeView(row1);

								//LLEGO MERCANCIA - Se actualiza la Base de Datos MarcarEliminado=1
								ProductosSolicitados.MarcarEliminado(activity, f, cuenta, empresa.getIdEmpresa(), row.Producto.getIdProducto());

								//CANCELAR ALERTA
								dialog1.cancel();
								dialog1.dismiss();
							},
							null,

							(dialog12, which) -> {
								dialog12.cancel();
								dialog12.dismiss();
							}));

					row1.addView(linkInteresado, f.params(6f));
					row1.addView(linkCrearPedido, f.params(3f));
					row1.addView(imgBorrar, f.params(1f));

					linearLayout.addView(row1, f.params_margin(8));
				}

				alert.setView(linearLayout);
				// Closes only the interested-parties dialog; rows already removed stay marked as
				// deleted.
				alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.Cerrar), (dialog, which) -> {
					dialog.dismiss();
					dialog.cancel();
				});
				alert.show();

			});
		} else {
			// Hidden explicitly so a recycled row never keeps a visible button when the flag is
			// off.
			btnCatalogoMasInformacion.setVisibility(View.GONE);
		}

		return v;
	}
}
