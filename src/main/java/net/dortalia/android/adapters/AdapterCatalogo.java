/*
 * Shows catalog products as cards in a RecyclerView and lets the user open product details, pick
 * warehouse and package, and add products to an order. The adapter holds a list of Productos,
 * filled through add, clear and Refresh. onBindViewHolder hands the adapter-wide session,
 * category, company, basket, currency, rate and warehouse spinner adapter to
 * ViewHolderCatalogo.Asignar. Asignar loads the photo, either on a worker thread that replies
 * through HandlerLoadFoto or through the online photo call. After a 500 ms delay it sets up the
 * spinners and calls RefreshInfoCard, which computes stock, taxed and discounted price and button
 * state. Spinner listeners change the holder's idalmacen and idempaque and call RefreshInfoCard
 * again with them.
 */
package net.dortalia.android.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.Catalogo;
import net.dortalia.android.Clientes;
import net.dortalia.android.PictureViewer;
import net.dortalia.android.R;
import net.dortalia.android.funciones.Almacenes;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.DescuentosTipos;
import net.dortalia.android.funciones.Empaques;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Posiciones;
import net.dortalia.android.funciones.Productos;
import net.dortalia.android.funciones.ProductosAgotadosSolicitados;
import net.dortalia.android.funciones.ProductosEmpaques;
import net.dortalia.android.funciones.ProductosFotos;

public class AdapterCatalogo extends RecyclerView.Adapter<AdapterCatalogo.ViewHolderCatalogo> {

    /**
     * Starts empty in the constructor; it is changed only through add, clear and Refresh, each of
     * which sends the matching RecyclerView notification.
     */
    private final List<Productos> datalist;
    /**
     * Self reference handed to f.AlertViewProducto from the card lambdas, together with the card's
     * binding position.
     */
    private final AdapterCatalogo adapterCatalogo;
    private final Activity activity;
    private final Cuentas cuenta;
    private final Funciones f;
    private final Cestas cesta;
    private final Empresas empresa;
    /**
     * A non-empty idsession, together with a company id above 0, puts the cards in ordering mode
     * in RefreshInfoCard.
     */
    private final String idsession, observaciones;
    private final int idcategoria, idtemporada;
    private final long idempresasucursal;
    /**
     * Multiplies every price in RefreshInfoCard before tax is added.
     */
    private final double rate;
    /**
     * Passed on to f.AlertViewProducto when a product is added to or changed in the basket.
     */
    private final TextView callBackTextViewUpdate;
    private final boolean soloStock;//aplicando filtro en el catalogo
    /**
     * One warehouse list shared by every card, built once in the constructor. The text of each
     * item starts with the warehouse id, followed by "▸".
     */
    final ArrayAdapter<String> dataAdapterAlmacen;
    /**
     * Not final because the constructor replaces an empty value with the base currency.
     */
    private String currency;


    /**
     * Stores the catalog context that each bind forwards to the holder. It also queries the
     * warehouse list once, so that building it is not repeated for every card.
     */
    public AdapterCatalogo(Activity activity, Funciones f, Cuentas cuenta, int idcategoria, int idtemporada, long idempresasucursal, String idsession, String observaciones, String currency, double rate, Empresas empresa, Cestas cesta, TextView callBackTextViewUpdate, boolean soloStock) {
        this.idsession        = idsession;
        this.idcategoria      = idcategoria;
        this.idtemporada      = idtemporada;
        this.observaciones    = observaciones;
        this.idempresasucursal= idempresasucursal;
        this.activity         = activity;
        this.cuenta           = cuenta;
        this.f                = f;
        this.cesta            = cesta;
        this.empresa          = empresa;
        this.currency         = currency;
        this.rate             = rate;
        this.callBackTextViewUpdate = callBackTextViewUpdate;
        this.soloStock        = soloStock;
        this.datalist         = new ArrayList<>();
        this.adapterCatalogo  = this;

        Almacenes almacenes   = new Almacenes(activity, f, cuenta);
        // soloStock is passed through, so the warehouse list can depend on the stock filter.
        List listAlmacen      = almacenes.getListadoSpinner(cuenta.getIdCuenta(), cuenta.getPerfil(), soloStock);
        dataAdapterAlmacen    = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item_left, listAlmacen);
        dataAdapterAlmacen.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        // An empty currency falls back to f.MonedaBase, so price labels and tax lookups always get
        // a currency code.
        if (f.EsVacio(this.currency))
            this.currency     = f.MonedaBase;
    }

    @NonNull
    @Override
    public ViewHolderCatalogo onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context             = parent.getContext();
        LayoutInflater inflater     = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemCatalogo           = inflater.inflate(R.layout.catalogo_cards, parent, false);
        return  new ViewHolderCatalogo(itemCatalogo);
    }

    /**
     * Reloads one product by id and replaces it at position, which must be a valid index or
     * List.set throws. notifyItemChanged makes RecyclerView rebind that card, so Asignar runs
     * again with the fresh data.
     */
    public void Refresh(long idProducto, int position) {
        Productos product           = new Productos(activity.getBaseContext(), f, cuenta, idProducto);
        datalist.set(position, product);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCatalogo holder, int position) {
        // A null entry leaves the holder unbound for that position.
        Productos product           = datalist.get(position);
        if (product != null) {
            holder.Asignar(activity, f, idsession, observaciones, idcategoria, idtemporada, idempresasucursal, product, empresa, cesta, currency, rate, callBackTextViewUpdate, dataAdapterAlmacen, soloStock);
        }
    }

    @Override
    public int getItemCount() {
        return datalist == null ? 0 : datalist.size();
    }

    public void add(Productos product) {
        datalist.add(product);
        // The new item is the last one: with 3 items already present, it lands at position 3.
        int position                = datalist.size() - 1;
        notifyItemInserted(position);
    }

    public void clear() {
        // The size is read before clearing, because notifyItemRangeRemoved needs the old count;
        // after clear it would be 0.
        int items                   = datalist.size();
        datalist.clear();
        notifyItemRangeRemoved(0, items);
    }

    @SuppressLint("NotifyDataSetChanged")
    class ViewHolderCatalogo extends RecyclerView.ViewHolder {
        /**
         * Holds one card's views plus the selection state that the listeners and RefreshInfoCard
         * share.
         */
        private static final String TAG = "VIEWHOLDERCATALOGO";
        final CardView viewflipperCatalogo;
        final ImageView imgCatalogoProductoFoto, imgCatalogoBannerPromocion, btnCatalogoShare;
        final TextView txtCatalogoProductoCodigo, txtCatalogoProductoNombre, txtCatalogoProductoStock, txtCatalogoProductoInfoStock, txtCatalogoProductoPrecioIVA;
        final AppCompatTextView txtCatalogoProductoPhotosLibrary;
        final AppCompatSpinner spinnerEmpaque, spinnerAlmacen;
        final Button btnCatalogoTomarPedido;
        final CheckBox chkCatalogoProductoAvisarDisponibilidad;
        final Button btnCatalogoMasInformacion;
        /**
         * Price type used by every price and discount lookup. The delayed block in Asignar
         * replaces it with the company's type when a company with id above 0 is given.
         */
        String tipoPrecio           = f.TipoPrecioDefault;
        /**
         * Set inside the delayed block by the assignment in its condition. A value above 0 means
         * the catalog was opened for a customer and enables ordering.
         */
        long idempresa              = 0;
        /**
         * idempaque and idalmacen are the current package and warehouse selection. Asignar does
         * not reset them, so a recycled holder enters the delayed block with the previous card's
         * values until they are reassigned there.
         */
        int idempaque               = 0;
        int idalmacen               = 0;
        /**
         * Last photo handler started for this holder. It is flagged cancelled on the next bind, so
         * a late photo of the previous product is not drawn on the new one.
         */
        HandlerLoadFoto handlerFotoActual;

        @SuppressLint({"CutPasteId", "NewApi"})
        ViewHolderCatalogo(View view) {
            super(view);
            viewflipperCatalogo     = view.findViewById(R.id.viewflipperCatalogo);
            imgCatalogoProductoFoto = view.findViewById(R.id.imgCatalogoProductoFoto);
            txtCatalogoProductoPhotosLibrary= view.findViewById(R.id.txtCatalogoProductoPhotosLibrary);
            imgCatalogoBannerPromocion= view.findViewById(R.id.imgCatalogoBannerPromocion);
            btnCatalogoShare        = view.findViewById(R.id.btnCatalogoShare);
            txtCatalogoProductoNombre= view.findViewById(R.id.txtCatalogoProductoNombre);
            txtCatalogoProductoStock= view.findViewById(R.id.txtCatalogoProductoStock);
            txtCatalogoProductoInfoStock= view.findViewById(R.id.txtCatalogoProductoInfoStock);
            spinnerAlmacen          = view.findViewById(R.id.spinnerAlmacen);
            spinnerEmpaque          = view.findViewById(R.id.spinnerEmpaque);
            txtCatalogoProductoPrecioIVA= view.findViewById(R.id.txtCatalogoProductoPrecioIVA);
            txtCatalogoProductoCodigo= view.findViewById(R.id.txtCatalogoProductoCodigo);
            btnCatalogoTomarPedido  = view.findViewById(R.id.btnCatalogoTomarPedido);
            chkCatalogoProductoAvisarDisponibilidad= view.findViewById(R.id.chkCatalogoProductoAvisarDisponibilidad);
            btnCatalogoMasInformacion= view.findViewById(R.id.btnCatalogoMasInformacion);

            txtCatalogoProductoCodigo.setVisibility(f.MostrarCodigo ? View.VISIBLE : View.GONE);
            btnCatalogoShare.setVisibility(f.MostrarShare ? View.VISIBLE : View.GONE);
            spinnerAlmacen.setVisibility(f.MultiAlmacenHabilitado ? View.VISIBLE : View.GONE);
            spinnerEmpaque.setVisibility(f.VentaxUnidad ? View.VISIBLE : View.GONE);
        }

        /**
         * Binds one product in two stages. The photo load starts right away; the spinners, labels
         * and buttons are set up in a runnable posted 500 ms later, which ends by calling
         * RefreshInfoCard and making the content visible.
         */
        @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
        void Asignar(Context context, Funciones f, String idsession, String observaciones, int idcategoria, int idtemporada, long idempresasucursal, Productos product, Empresas empresa, Cestas cesta, String currency, double rate, TextView callBackTextViewUpdate, ArrayAdapter<String> dataAdapterAlmacen, boolean soloStock) {
            // Hides name, price and buttons and shows the loading text until the delayed block
            // finishes.
            CargarInfo(View.INVISIBLE);
            txtCatalogoProductoPhotosLibrary.setVisibility(View.GONE);
            spinnerEmpaque.setVisibility(View.GONE);
            spinnerAlmacen.setVisibility(View.GONE);

            // With DescargarImagen, the photo is read from a local file on a worker thread, so
            // file checks and decoding stay off the UI thread.
            if (f.DescargarImagen) {
                if (handlerFotoActual != null) handlerFotoActual.cancelado = true;
                // The handler is created here on the binding (main) thread, so Handler's default
                // looper makes handleMessage run there, where touching the views is allowed.
                HandlerLoadFoto handlerPhoto= new HandlerLoadFoto(context, imgCatalogoProductoFoto, txtCatalogoProductoPhotosLibrary);
                handlerFotoActual = handlerPhoto;
                // The worker prepares a looper for its own thread. The message goes to the
                // main-thread handler, not to this looper.
                new Thread(() -> {
                    Looper.prepare();
                    Message msg         = handlerPhoto.obtainMessage();
                    List<ProductosFotos> fotos= product.getFotos(false);//Debe estar en false para que no descargue las fotos en online
                    // getFotos must return at least one entry, because get(0) throws on an empty
                    // list.
                    ProductosFotos foto   = fotos.get(0);
                    String urlPhoto     = foto.getUrlThumb();
                    Drawable bmap       = null;
                    File file           = new File(urlPhoto);
                    Bundle bundle       = new Bundle();
                    // The bundle carries the photo id, the photo count and whether the file
                    // exists. With 3 photos, mostrarPhotoLibrary is true and the handler shows
                    // "1/3".
                    int size            = fotos.size();
                    bundle.putLong("idproductofoto", foto.getIdProductoFoto());
                    bundle.putInt("sizePhotoLibrary", size);
                    bundle.putBoolean("mostrarPhotoLibrary", size > 1);
                    bundle.putBoolean("fileExists", file.exists());
                    // A missing file falls back to the nophoto drawable, and fileExists false
                    // makes the handler remove the image click.
                    if (file.exists())
                        bmap            = f.DecodeFileToDrawable(file);
                    else
                        bmap            = ResourcesCompat.getDrawable(context.getResources(), R.drawable.nophoto, null);
                    msg.obj             = bmap;
                    msg.setData(bundle);
                    handlerPhoto.sendMessage(msg);
                    // Quits the looper prepared at the start of this thread once the message has
                    // been sent.
                    Looper looper       = Looper.myLooper();
                    if (looper != null) looper.quit();
                }).start();
            } else {
                // Cancels any pending local-file handler, so it cannot overwrite the image that
                // the online call sets.
                if (handlerFotoActual != null) handlerFotoActual.cancelado = true;
                List<ProductosFotos> fotos= product.getFotos(true);
                ProductosFotos foto   = fotos.get(0);
                // getFotosOnline fills the image view and the photo counter itself.
                foto.getFotosOnline(activity, product.getIdProducto(), imgCatalogoProductoFoto, txtCatalogoProductoPhotosLibrary);
            }

            // Opens Catalogo in information-only mode for this product. idempresa is read when the
            // click happens, so it carries the value set in the delayed block.
            View.OnClickListener clickInformation = view -> {
                Intent intent       = new Intent(context, Catalogo.class);
                Bundle bundle       = new Bundle();
                bundle.putBoolean("only_show_information", true);
                bundle.putLong("idempresa", idempresa);
                bundle.putString("idsession", idsession);
                bundle.putLong("idproducto", product.getIdProducto());
                bundle.putInt("idcategoria", idcategoria);
                bundle.putInt("idtemporada", idtemporada);
                bundle.putString("observaciones", observaciones);
                bundle.putLong("idempresasucursal", idempresasucursal);
                bundle.putBoolean("tomarpedido", idempresa > 0);
                bundle.putString("currency", currency);
                bundle.putDouble("rate", rate);
                intent.putExtras(bundle);
                context.startActivity(intent);
            };

            // Runs on the UI thread 500 ms after binding; all product queries for spinners, name
            // and price start here.
            itemView.postDelayed(() -> {
                ProductosEmpaques multiempaque= null;
                Empaques empaque    = null;
                // In multi-package mode, the ProductosEmpaques entry for the current warehouse and
                // package supplies the Empaques used below.
                if (f.VentaMultiEmpaque) {

                    multiempaque    = product.MultiEmpaque(idalmacen, idempaque);
                    empaque         = multiempaque.Empaque();

                } else {
                    // If reading the base package fails, an empty Empaques is used and the error
                    // is reported by mail and Crashlytics, so the card still renders.
                    try {
                        empaque         = product.Empaque();
                    } catch (Exception e) {
                        empaque         = new Empaques(context, f, cuenta);
                        f.SendMail(cuenta, e);
                        Funciones.CrashlyticsLogException(e);
                    }
                }

                // First warehouse position with stock. The soloStock defaults below use it to pick
                // the initial warehouse and package.
                Posiciones posicion = product.getPrimerAlmacenConStock();
                idempaque           = empaque.getIdEmpaque();
                // The assignment inside the condition sets idempresa to the company id. When
                // empresa is null, idempresa keeps its previous value.
                if (empresa != null && (idempresa = empresa.getIdEmpresa()) > 0)
                    tipoPrecio      = empresa.getTipoPrecio();

                if (f.MultiAlmacenHabilitado && dataAdapterAlmacen != null) {
                    if (dataAdapterAlmacen.getCount() > 0) {
                        String itemAlmacen   = dataAdapterAlmacen.getItem(0);
                        // Initial warehouse is the id before "▸" in the first item. "3 ▸ X" splits
                        // to "3 ", which is trimmed and parsed to 3; a null item gives "0".
                        idalmacen       = f.FixInt(itemAlmacen != null ? itemAlmacen.split("▸")[0].trim() : "0");

                        if (dataAdapterAlmacen.getCount() > 1) {//Si hay mas de 1 almacen
                            // The spinner gets the adapter and listener only when there is a
                            // choice. With a single warehouse, its id from the line above is used
                            // as is.
                            spinnerAlmacen.setAdapter(dataAdapterAlmacen);
                            // Final copies so the anonymous listener can read them.
                            final Empaques finalEmpaque = empaque;
                            final Posiciones finalPosicion = posicion;

                            spinnerAlmacen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                                    String textVal  = (String) av.getSelectedItem();
                                    String[] array  = textVal.split("▸");
                                    try {
                                        if (f.VentaMultiEmpaque) {
                                            idempaque               = finalEmpaque.getIdEmpaque(product.getIdProducto(), spinnerEmpaque.getSelectedItem().toString());
                                        } else {
                                            idempaque               = product.getIdEmpaque();
                                        }
                                    } catch (Exception e) {
                                        idempaque               = 0;
                                    }

                                    //SELECCIONAR POR DEFECTO LA UNIDAD CUANDO NO HAY EMPAQUE
                                    int selectedIndex           = 0;
                                    // When filtering by stock and the first position has only unit
                                    // stock, the package spinner is moved to row 1 (unit) with id
                                    // 9999.
                                    if (soloStock) {
                                        if (finalPosicion.StockEmpaque == 0 && finalPosicion.StockUnidad > 0 && f.VentaxUnidad) {
                                            selectedIndex   = 1;//unidad
                                            idempaque           = 9999;
                                        }
                                    }
                                    spinnerEmpaque.setSelection(selectedIndex);

                                    // The warehouse id changes only if the text contains "▸";
                                    // otherwise the previous idalmacen stays.
                                    if (array.length > 1) {
                                        idalmacen           = f.FixInt(array[0].trim());
                                    }

                                    // Redraws stock, price and buttons with the new warehouse and
                                    // package pair.
                                    RefreshInfoCard(product, idalmacen, idempaque, cesta, callBackTextViewUpdate);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> av) { }

                            });

                            // Without soloStock, the first warehouse is selected. With it,
                            // indexOfAlmacen finds the row of the warehouse that holds package
                            // stock, or else unit stock; it returns 0 when no row matches.
                            int selectedAlmacen    = 0;
                            if (soloStock) {//Buscar la primera ubicacion del producto
                                if (finalPosicion.StockEmpaque > 0)
                                    selectedAlmacen     = indexOfAlmacen(dataAdapterAlmacen, finalPosicion.AlmacenEmpaque);
                                else if (f.VentaxUnidad)
                                    selectedAlmacen     = indexOfAlmacen(dataAdapterAlmacen, finalPosicion.AlmacenUnidad);
                                Log.d(TAG, "**********\n\nID: " + product.getIdProducto() + "\nCodigo: " + product.getCodigoProducto() + "\nProducto: " + product.getNombre() + "\nPosicion.Almacen: " + finalPosicion.AlmacenEmpaque + "\nPosicion.Empaque: " + finalPosicion.AlmacenUnidad + "\nStockEmpaque: " + finalPosicion.StockEmpaque + "\nStockUnidad: " + finalPosicion.StockUnidad + "\n\n*************");
                            }
                            // Selecting the row programmatically does not set idalmacen by itself;
                            // only the listener parses the row text.
                            spinnerAlmacen.setSelection(selectedAlmacen);
                        }

                        // With exactly one warehouse the spinner stays hidden, and idalmacen from
                        // its only item still applies.
                        spinnerAlmacen.setVisibility(dataAdapterAlmacen.getCount() > 1 ? View.VISIBLE : View.GONE);

                    } else {//dataAdapterAlmacen.getCount() <= 0
                        spinnerAlmacen.setVisibility(View.GONE);
                    }

                } else
                    spinnerAlmacen.setVisibility(View.GONE);

                // The package spinner is needed when unit sales are enabled and allowed for the
                // product, or when several packages are sold.
                if ((f.VentaxUnidad && product.getPermitirVentaxUnidad()) || f.VentaMultiEmpaque) {
                    List listEmpaque    = new ArrayList<String>();
                    // Multi-package uses the ProductosEmpaques list; otherwise the Empaques list
                    // is used. If that fails, the list stays empty and the error is reported.
                    if (multiempaque != null) {
                        listEmpaque     = multiempaque.getListadoSpinner();
                    } else{
                        try {
                            listEmpaque     = empaque.getListadoSpinner();
                        } catch (Exception e) {
                            f.SendMail(cuenta, e);
                            Funciones.CrashlyticsLogException(e);
                        }
                    }

                    // A new adapter is built per bind, because the package list is specific to the
                    // product.
                    final ArrayAdapter<String> dataAdapterEmpaques= new ArrayAdapter<String>(context, R.layout.simple_spinner_item_left, listEmpaque);
                    dataAdapterEmpaques.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    spinnerEmpaque.setAdapter(dataAdapterEmpaques);
                    final Empaques finalEmpaque = empaque;
                    final Posiciones finalPosicion = posicion;

                    spinnerEmpaque.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
                            // A row reading "unidad", in any case, selects unit sale (9999), but
                            // only when VentaxUnidad is on. Otherwise the id comes from the
                            // package, by name in multi-package mode.
                            String value = (String) av.getSelectedItem();

                            if (value.equalsIgnoreCase("unidad") && f.VentaxUnidad) {

                                idempaque        = 9999;

                            } else if (f.VentaMultiEmpaque) {

                                idempaque        = finalEmpaque.getIdEmpaque(product.getIdProducto(), value);

                            } else {

                                idempaque        = finalEmpaque.getIdEmpaque();

                            }

                            // Redraws the card with the new package and the current warehouse.
                            RefreshInfoCard(product, idalmacen, idempaque, cesta, callBackTextViewUpdate);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> dataAdapterEmpaques) { }
                    });

                    //DEJAR SELECCIONADO EL EMPAQUE INICIAL (EMPAQUE BASE) O LA UNIDAD SI EL EMPAQUE BASE ES 0
                    int selectedEmpaque    = 0;
                    // Unlike the warehouse listener, this default does not check VentaxUnidad.
                    // Only unit stock at the first position selects row 1.
                    if (soloStock) {
                        if (finalPosicion.StockEmpaque == 0 && finalPosicion.StockUnidad > 0) {
                            selectedEmpaque= 1;
                        }
                    }
                    spinnerEmpaque.setSelection(selectedEmpaque);

                    // idempaque is taken from the first list entry, whichever row was selected
                    // above. With two or more entries the spinner is shown so the user can change
                    // it.
                    if (listEmpaque.size() > 1) {
                        idempaque          = empaque.getIdEmpaque(product.getIdProducto(), (String) listEmpaque.get(0));
                        spinnerEmpaque.setVisibility(View.VISIBLE);
                    } else if (listEmpaque.size() == 1) {
                        idempaque          = empaque.getIdEmpaque(product.getIdProducto(), (String) listEmpaque.get(0));
                        spinnerEmpaque.setVisibility(View.GONE);
                    } else
                        spinnerEmpaque.setVisibility(View.GONE);

                } else {
                    spinnerEmpaque.setVisibility(View.GONE);
                }

                // The banner is shown only for promotional products.
                if (product.getNoEsPromocion())
                    imgCatalogoBannerPromocion.setVisibility(View.GONE);
                else
                    imgCatalogoBannerPromocion.setVisibility(View.VISIBLE);

                // Both the name and the more-information button open the same detail screen.
                txtCatalogoProductoNombre.setOnClickListener(clickInformation);

                if (f.MostrarCodigo) {
                    String codigo   = context.getString(R.string.FormularioProductoCodigo) + ": " + product.getCodigoProducto();
                    txtCatalogoProductoCodigo.setText(codigo);
                }

                btnCatalogoMasInformacion.setOnClickListener(clickInformation);
                // First render with the ids chosen above, then the content hidden by CargarInfo is
                // shown.
                RefreshInfoCard(product, idalmacen, idempaque, cesta, callBackTextViewUpdate);
                CargarInfo(View.VISIBLE);
            }, 500);
        }

        @SuppressLint("SetTextI18n")
        void RefreshInfoCard(Productos product, int idalmacen, int idempaque, Cestas cesta, TextView callBackTextViewUpdate) {
            // Background for the disabled sold-out button.
            Drawable drawAdd    = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.botones_degradado_cancel, null);
            Drawable drawCart;
            
            // Picks the cart button background by theme. AppThemeNight shares the default
            // drawable, and any other theme gets the last variant.
            if (f.Tema.Tema == R.style.AppTheme)
                drawCart        = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.botones_degradado_default, null);
            else if(f.Tema.Tema == R.style.AppThemeBlue)
                drawCart        = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.botones_degradado_default_azul, null);
            else if(f.Tema.Tema == R.style.AppThemeGrey)
                drawCart        = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.botones_degradado_default_gris, null);
            else if(f.Tema.Tema == R.style.AppThemeNight)
                drawCart        = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.botones_degradado_default, null);
            else
                drawCart        = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.botones_degradado_default_negro, null);

            ProductosEmpaques multiempaque= null;
            // Only multi-package mode needs the ProductosEmpaques entry, for the name suffix and
            // the price.
            if (f.VentaMultiEmpaque)
                multiempaque        = product.MultiEmpaque(idalmacen, idempaque);

            //Obtener el stock del empaque seleccionado
            double stock        = product.getStock(idalmacen, idempaque);

            // The name gets the multi-package detail appended after a space when it is not empty.
            String nombre       = product.getNombre() + (multiempaque != null && f.VentaMultiEmpaque && !f.EsVacio(multiempaque.getDetalle()) ? " " + multiempaque.getDetalle() : "");
            txtCatalogoProductoNombre.setText(nombre);

            String infoStock    = "";
            // With several warehouses, it looks for another location that has stock of the
            // product. The info line appears only when the current selection has none.
            if (((f.VentaxUnidad || f.VentaMultiEmpaque) && f.MultiAlmacenHabilitado)) {//Verificar donde hay stock disponible
                Productos.Ubicacion ubicacion;
                if (f.VentaMultiEmpaque)
                    ubicacion   = product.getUbicacionMultiEmpaque(idalmacen, idempaque);
                else
                    ubicacion   = product.getUbicacion(idalmacen, idempaque, product.getStock(idalmacen, 9999) > 0);

                if (ubicacion.Cantidad > 0 && stock <= 0) {//Si hay stock disponible
                    String infoStockDisponible
                                = activity.getString(R.string.InfoStockHayDisponible);
                    // Fills the {cantidad} and {lugar} placeholders. Quantity 5 in package "Caja"
                    // at location "B" gives "5 Caja" and the localized "En" followed by " B".
                    infoStockDisponible
                                = ubicacion.Cantidad > 0 ? infoStockDisponible.replace("{cantidad}", f.FormatNumber(ubicacion.Cantidad, product.getPermitirfraccion(idempaque)) + " " + ubicacion.Empaque) : infoStockDisponible.replace("{cantidad}", "0");
                    infoStockDisponible
                                = !f.EsVacio(ubicacion.Almacen) ? infoStockDisponible.replace("{lugar}", activity.getString(R.string.En) + " " + ubicacion.Almacen) : infoStockDisponible.replace("{lugar}", "");
                    infoStock   = infoStockDisponible;
                }
            } else if ((f.VentaMultiEmpaque || f.VentaxUnidad) && stock <= 0) {
                EmpaqueStock mayorStock
                            = product.getFindStock();
                if (mayorStock.Stock > 0) {
                    String infoStockDisponible
                                = activity.getString(R.string.InfoStockHayEmpaque);
                    infoStockDisponible
                                = mayorStock.Stock > 0 ? infoStockDisponible.replace("{cantidad}", f.FormatNumber(mayorStock.Stock, 0) + " " + mayorStock.Nombre) : infoStockDisponible.replace("{cantidad}", "0");
                    infoStock   = infoStockDisponible;
                }
            }

            List<DescuentosTipos> listDescuentosPorUnidades;
            DescuentosTipos desctoPorcentajeSinUnidades;
            // Two lookups: the list of quantity-based discounts, and the discount that applies at
            // quantity 0.0, for the current price type and package.
            listDescuentosPorUnidades = DescuentosTipos.getList(activity.getBaseContext(), f, product.getIdProducto(), idempaque, tipoPrecio);
            desctoPorcentajeSinUnidades = DescuentosTipos.get(activity.getBaseContext(), f, product.getIdProducto(), idempaque, tipoPrecio, 0.0);

            if (!f.EsVacio(infoStock)) {
                txtCatalogoProductoInfoStock.setText(infoStock);
                txtCatalogoProductoInfoStock.setVisibility(View.VISIBLE);
            } else {
                txtCatalogoProductoInfoStock.setVisibility(View.GONE);
            }

            // With CalcularInventario, the number in stock is shown, using the package's fraction
            // setting. Otherwise only an in-stock or sold-out label is shown.
            if (f.CalcularInventario) {
                String stockTxt = activity.getString(R.string.FormularioProductoStockActual) + ": " + (stock > 0 ? f.FormatNumber(stock, product.getPermitirfraccion(idempaque)) : activity.getString(R.string.Agotado));
                txtCatalogoProductoStock.setText(stockTxt);
            } else {
                if (stock > 0)
                    txtCatalogoProductoStock.setText(activity.getString(R.string.EnStock));
                else
                    txtCatalogoProductoStock.setText(activity.getString(R.string.Agotado));
            }

            double porcentajeImpuesto
                        = product.getImpuesto(currency);
            // tieneTasas decides whether a 0 % tax is labelled as exempt.
            boolean tieneTasas
                        = f.getTieneTasa(currency);
            double precio           = 0;

            // Unit price example: base 10, rate 1 and tax 16 give 10 × 1 × 1.16 = 11.6.
            if (idempaque == 9999 && f.VentaxUnidad) {//UNIDAD
                precio              = product.getPrecioxUnidad(tipoPrecio).getPrecio() * rate * ((porcentajeImpuesto / 100) + 1);

            } else if (f.VentaMultiEmpaque && multiempaque != null) {//MULTI-EMPAQUE
                precio              = multiempaque.getPrecio(tipoPrecio) * rate * ((porcentajeImpuesto / 100) + 1);

            } else {//EMPAQUE BASE
                // A failed base price lookup is reported and shown as 0.
                try {
                    precio          = product.getPrecio(tipoPrecio) * rate * ((porcentajeImpuesto / 100) +1);
                } catch (Exception e) {
                    f.SendMail(cuenta, e);
                    Funciones.CrashlyticsLogException(e);
                    precio          = 0;
                }
            }

            // A cash-only discount leaves precioDesc equal to precio. Otherwise 10 % on 11.6 gives
            // 11.6 × 0.9 = 10.44.
            double precioDesc       = precio * (!desctoPorcentajeSinUnidades.SoloContado ? (1 - (desctoPorcentajeSinUnidades.Porcentaje / 100)) : 1);
            // Shows the selected currency code when several currencies are in use, otherwise
            // f.Moneda().
            String infoImpuesto     = "<big>" + (f.EsMultiple ? currency : f.Moneda()) + " " + f.FormatNumber(precio) + "</big><br/>";
            // The suffix says tax included when tax is above 0, exempt when the currency has rates
            // but tax is 0, and nothing otherwise.
            String precioIvaFormat  = infoImpuesto + (porcentajeImpuesto > 0 ? " <small>" + "(" + activity.getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasas ? " <small>" + "(" + activity.getString(R.string.Exento) + ")</small>" : ""));

            // With more than one quantity discount, only a note is added and the price stays
            // undiscounted.
            if (listDescuentosPorUnidades.size() > 1) {

                precioIvaFormat += "<br/><font color=\"#FF8C00\">" + activity.getString(R.string.DescuentoPorUnidades) + "</font>";

            } else if (desctoPorcentajeSinUnidades.Porcentaje > 0 && !desctoPorcentajeSinUnidades.SoloContado) {

                // A general discount strikes through the full price and shows precioDesc below it,
                // with the percentage.
                precioIvaFormat = "<strike><small>" + infoImpuesto + (porcentajeImpuesto > 0 ? " <small>" + "(" + activity.getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasas ? " <small>" + "(" + activity.getString(R.string.Exento) + ")</small>" : "")) + "</small></strike><br/>";

                infoImpuesto             = "<big>" + (f.EsMultiple ? currency : f.Moneda()) + " " + f.FormatNumber(precioDesc) + "</big><br/>";
                precioIvaFormat         += infoImpuesto + " <small><font color=\"#FF8C00\">" + activity.getString(R.string.DescuentoAplicado).replace("{descuento}", f.FormatNumber(desctoPorcentajeSinUnidades.Porcentaje)) + "</font></small>"
                                          + (porcentajeImpuesto > 0 ? "<br/><small>" + "(" + activity.getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasas ? "<br/><small>" + "(" + activity.getString(R.string.Exento) + ")</small>" : ""));

            } else if (desctoPorcentajeSinUnidades.Porcentaje > 0) {

                // Here SoloContado is true, so precioDesc equals precio. The price is shown with
                // the cash-only discount note.
                infoImpuesto             = "<big>" + (f.EsMultiple ? currency : f.Moneda()) + " " + f.FormatNumber(precioDesc) + "</big><br/>";
                precioIvaFormat          = infoImpuesto + " <small><font color=\"#FF8C00\">" + activity.getString(R.string.DescuentoAplicadoSoloContado).replace("{descuento}", f.FormatNumber(desctoPorcentajeSinUnidades.Porcentaje)) + "</font></small>"
                                          + (porcentajeImpuesto > 0 ? " <br/><small>" + "(" + activity.getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasas ? " <small>" + "(" + activity.getString(R.string.Exento) + ")</small>" : ""));

            }

            // Flag 0 is legacy HTML mode, which renders the big, small, strike and font tags built
            // above.
            txtCatalogoProductoPrecioIVA.setText(HtmlCompat.fromHtml(precioIvaFormat, 0));

            if (f.MostrarShare) {
                // Shared text uses the discounted price without HTML.
                String infoShare    = (f.EsMultiple ? currency : f.Moneda()) + " " + f.FormatNumber(precioDesc) + (porcentajeImpuesto > 0 ? " (" + activity.getString(R.string.ImpuestoIncluido) + ")" : (tieneTasas ? " (" + activity.getString(R.string.Exento) + ")" : ""));
                btnCatalogoShare.setOnClickListener(f.btnShareProductoClick(product, infoShare));

            }

            // The notify-when-available checkbox appears only in ordering mode for a sold-out
            // selection. It starts checked when a request already exists.
            if (f.SolicitarAgotados && idempresa > 0 && !f.EsVacio(idsession) && stock <= 0) {

                ProductosAgotadosSolicitados solicitudes    = new ProductosAgotadosSolicitados(activity, f, cuenta);
                solicitudes.getDatos(product.getIdProducto(), idsession, idalmacen, idempaque);
                chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.VISIBLE);
                chkCatalogoProductoAvisarDisponibilidad.setChecked(solicitudes.IdProducto > 0);

                chkCatalogoProductoAvisarDisponibilidad.setOnClickListener(view -> {

                    // Checking opens the product dialog with this checkbox; unchecking deletes the
                    // request, using the warehouse and package stored in it.
                    if (chkCatalogoProductoAvisarDisponibilidad.isChecked()) {

                        f.AlertViewProducto(activity, idsession, empresa, product, cesta, false, null, viewflipperCatalogo, adapterCatalogo, getBindingAdapterPosition(), chkCatalogoProductoAvisarDisponibilidad, observaciones, currency, rate, idalmacen, idempaque, idempresasucursal, "");

                    } else {

                        ProductosAgotadosSolicitados sol = new ProductosAgotadosSolicitados(activity, f, cuenta);
                        sol.Delete(product.getIdProducto(), idsession, solicitudes.IdAlmacen, solicitudes.IdEmpaque);//Dejar en formato base pero indicando el idalmacen y idempaque

                    }
                });

            } else {
                chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.GONE);
            }

            boolean ok;
            if (idempresa > 0 && !f.EsVacio(idsession)) {//Si ingreso al catalogo desde la factura, ya viene con el idempresa

                // Sold out: grey background, black text, disabled and no click handler.
                if (stock <= 0) {//Si esta agotado
                    btnCatalogoTomarPedido.setBackground(drawAdd);
                    btnCatalogoTomarPedido.setText(R.string.Agotado);
                    btnCatalogoTomarPedido.setTextColor(0xff000000);
                    btnCatalogoTomarPedido.setEnabled(false);
                    btnCatalogoTomarPedido.setOnClickListener(null);

                } else {//Si hay stock
                    Cestas cestatmp = null;
                    if (cesta != null) {
                        // ok means the basket already holds this product for the same session,
                        // warehouse and package, and, with several warehouses, the same warehouse
                        // id. It makes the button read Modificar and passes that basket entry to
                        // the dialog.
                        cestatmp    = cesta.getCestaBy(product.getIdProducto(), idsession, idalmacen, idempaque);
                        ok          = cestatmp.getIdProducto() > 0 && (!f.MultiAlmacenHabilitado || (cestatmp.getIdAlmacen() == idalmacen));
                    } else
                        ok          = false;
                    final Cestas finalCesta = cestatmp;
                    final boolean finalOk   = ok;

                    View.OnClickListener onClick = view -> f.AlertViewProducto(activity, idsession, empresa, product, finalCesta, finalOk, callBackTextViewUpdate, viewflipperCatalogo, adapterCatalogo, getBindingAdapterPosition(), null, observaciones, currency, rate, idalmacen, idempaque, idempresasucursal, "");
                    btnCatalogoTomarPedido.setTextColor(0xffffffff);
                    btnCatalogoTomarPedido.setEnabled(true);
                    btnCatalogoTomarPedido.setOnClickListener(onClick);
                    btnCatalogoTomarPedido.setBackground(drawCart);
                    btnCatalogoTomarPedido.setText(ok ? R.string.Modificar : R.string.Agregar);
                }

            } else {

                // Without a company or session, the button sends the user to Clientes to start an
                // order and closes this activity.
                View.OnClickListener onClick = view -> {
                    Intent intent   = new Intent(activity, Clientes.class);
                    Bundle bundle   = new Bundle();
                    bundle.putString("idsession", f.getIdSession());
                    bundle.putBoolean("acciontomarpedido", true);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    activity.finish();
                };
                btnCatalogoTomarPedido.setOnClickListener(onClick);
            }
            btnCatalogoTomarPedido.setVisibility(View.VISIBLE);
        }

        /**
         * Linear search for the row whose id before "▸" matches. For rows "1 ▸ A" and "4 ▸ B",
         * searching 4 returns 1; no match returns 0, the first row.
         */
        private int indexOfAlmacen(ArrayAdapter<String> adapter, int idAlmacenBuscado) {
            for (int i = 0; i < adapter.getCount(); i++) {
                String item = adapter.getItem(i);
                if (item != null && f.FixInt(item.split("▸")[0].trim()) == idAlmacenBuscado)
                    return i;
            }
            return 0;
        }

        /**
         * INVISIBLE keeps the card layout size while loading. The stock text view stays visible
         * and shows the loading string instead.
         */
        void CargarInfo(int visibilidad) {
            txtCatalogoProductoNombre.setVisibility(visibilidad);

            if (visibilidad == View.INVISIBLE)
                txtCatalogoProductoStock.setText(R.string.Cargando);

            txtCatalogoProductoPrecioIVA.setVisibility(visibilidad);
            btnCatalogoTomarPedido.setVisibility(visibilidad);
            btnCatalogoMasInformacion.setVisibility(visibilidad);
        }
    }

    /**
     * Static, so it keeps only the context and two views, not the holder. It applies the photo
     * result on the thread that created it.
     */
    private static class HandlerLoadFoto extends Handler {
        final Context context;
        final AppCompatTextView txtCatalogoProductoPhotosLibrary;
        final ImageView imgCatalogoProductoFoto;
        boolean cancelado = false;

        public HandlerLoadFoto(Context context, ImageView imgCatalogoProductoFoto, AppCompatTextView txtCatalogoProductoPhotosLibrary) {
            this.context= context;
            this.txtCatalogoProductoPhotosLibrary = txtCatalogoProductoPhotosLibrary;
            this.imgCatalogoProductoFoto = imgCatalogoProductoFoto;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // A handler replaced by a newer bind drops its result.
            if (cancelado) return;
            boolean mostrarPhotoLibrary;
            int sizePhotoLibrary= 0;
            long idproductofoto = 0;
            boolean fileExists  = false;
            if (message.getData() != null) {
                Bundle bundle   = message.getData();
                idproductofoto  = bundle.getLong("idproductofoto");
                fileExists      = bundle.getBoolean("fileExists");
                mostrarPhotoLibrary = bundle.getBoolean("mostrarPhotoLibrary");
                sizePhotoLibrary= bundle.getInt("sizePhotoLibrary");
            } else {
                mostrarPhotoLibrary = false;
            }

            // Several photos show the counter "1/N". Tapping it opens PictureViewer at the first
            // photo.
            if (mostrarPhotoLibrary) {
                String photoLibrary= ("1/" + sizePhotoLibrary);
                txtCatalogoProductoPhotosLibrary.setVisibility(View.VISIBLE);
                txtCatalogoProductoPhotosLibrary.setText(photoLibrary);
                long finalIdproductofoto = idproductofoto;
                txtCatalogoProductoPhotosLibrary.setOnClickListener(view -> {
                    Bundle bundlePhoto = new Bundle();
                    bundlePhoto.putLong("idproductofoto", finalIdproductofoto);
                    Intent intent   = new Intent(context, PictureViewer.class);
                    intent.putExtras(bundlePhoto);
                    context.startActivity(intent);
                });
            } else  {
                txtCatalogoProductoPhotosLibrary.setVisibility(View.GONE);
                txtCatalogoProductoPhotosLibrary.setText("");
            }

            // Only a Drawable payload updates the image; any other obj leaves it as it is.
            if (message.obj instanceof Drawable) {
                Drawable drawable= (Drawable) message.obj;
                imgCatalogoProductoFoto.setVisibility(View.VISIBLE);
                imgCatalogoProductoFoto.setImageDrawable(drawable);

                // The image opens PictureViewer only when a real file was found; for the
                // placeholder image the click is removed.
                if (fileExists) {
                    long finalIdproductofoto = idproductofoto;
                    imgCatalogoProductoFoto.setOnClickListener(view -> {
                        Bundle bundlePhoto = new Bundle();
                        bundlePhoto.putLong("idproductofoto", finalIdproductofoto);
                        Intent intent   = new Intent(context, PictureViewer.class);
                        intent.putExtras(bundlePhoto);
                        context.startActivity(intent);
                    });
                }else {
                    imgCatalogoProductoFoto.setOnClickListener(null);
                }
            }
        }
    }
}
