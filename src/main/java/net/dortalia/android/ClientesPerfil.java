/*
 * Shows one client's full profile and lets the user step through neighbouring clients with
 * horizontal swipes. onCreate checks the session, reads the client id and list-filter state from
 * the intent extras (saved state takes precedence), builds the Empresas object and wires the
 * floating action menu. onPostCreate builds the profile page on a worker thread and hands it to
 * HandlerClientes, which adds it to the ViewFlipper on the main thread. DatosCliente assembles the
 * page from the client's data and keeps posicion in step with empresa. Swipe handlers load the
 * next or previous client into the same empresa, then rebuild the page. Atras returns to Clientes
 * carrying the paging and filter state.
 */
package net.dortalia.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.adapters.AdapterContactos;
import net.dortalia.android.adapters.AdapterLlegoMercancia;
import net.dortalia.android.adapters.AdapterPedidosxCobrar;
import net.dortalia.android.adapters.AdapterPedidosxSincronizar;
import net.dortalia.android.adapters.AdapterSucursales;
import net.dortalia.android.enumeradores.TipoPago;
import net.dortalia.android.enumeradores.formAction;
import net.dortalia.android.funciones.Animaciones;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.EmpresasContactos;
import net.dortalia.android.funciones.EmpresasSaldos;
import net.dortalia.android.funciones.EmpresasSucursales;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.LimiteCredito;
import net.dortalia.android.funciones.Monedas;
import net.dortalia.android.funciones.PedidosxCobrar;
import net.dortalia.android.funciones.ProductosSolicitados;
import net.dortalia.android.funciones.Resumen;

/**
 * One activity instance serves many clients in turn: the shared empresa object is reloaded in
 * place on each swipe, so every field read from it (id, name, position) reflects the client
 * currently on screen rather than the one the activity was opened with.
 */
@SuppressLint("SetTextI18n")
public class ClientesPerfil extends AppCompatActivity implements View.OnTouchListener{

    /**
     * Log tag used for all Log.d calls in this activity.
     */
    static final String TAG="Cliente_Perfil";
    /**
     * Minimum horizontal travel, in pixels, between the start and end of a gesture before it
     * counts as a swipe to another client; used by both onFling and onTouch.
     */
    static final int SWIPE_MIN_DISTANCE = 150;
    /**
     * A fling whose vertical drift exceeds this many pixels is treated as a scroll, not a swipe,
     * so vertical scrolling never switches clients.
     */
    static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * Minimum horizontal fling speed, compared against the absolute velocityX that GestureDetector
     * reports in pixels per second.
     */
    static final int SWIPE_THRESHOLD_VELOCITY = 150;
    /**
     * Fed from the ScrollView touch listener built in DatosCliente; its MyGestureDetector decides
     * when a fling moves to another client.
     */
    GestureDetector gestureDetector;
    Context context;
    /**
     * X coordinate saved on ACTION_DOWN in onTouch and compared with the ACTION_UP coordinate to
     * measure the swipe distance.
     */
    private float downX;
    /**
     * Created in onPostCreate on the main thread; receives the page built on the worker thread.
     */
    HandlerClientes handlerClientes;
    Bundle extras;
    ProgressBar progressBar;
    /**
     * Opaque session value carried from the intent or saved state and handed back to Clientes and
     * the search dialog unchanged.
     */
    String idsession="";
    /**
     * Holds only the current client's page: every rebuild removes all children before adding the
     * new one.
     */
    ViewFlipper viewflipper;
    Funciones funciones;
    Cuentas cuenta;
    /**
     * posicion is the client's place in the browsed list, shown as "page X of N"; it is reset from
     * empresa.getPosition() each time DatosCliente runs and clamped to 1..getSize() by the
     * ScrollView touch listener.
     */
    long idempresa = 0, posicion = 0;
    String filtro = "";
    /**
     * accionesOpen tracks whether the floating action menu is expanded; tomarpedido and
     * showvisitas are carried through to the search dialog and to Clientes.
     */
    boolean accionesOpen=false, tomarpedido = false, showvisitas = false;
    Empresas empresa;
    /**
     * fabAcciones toggles the menu; fabEdit, fabTomarPedido and fabMasAcciones appear only while
     * it is open, while fabEditVisible edits the client without opening the menu.
     */
    FloatingActionButton fabAcciones, fabEdit, fabTomarPedido, fabEditVisible, fabMasAcciones;
    TextView txtEdit, txtTomarPedido, txtMasAcciones;
    /**
     * Passed back to Clientes by Atras and stored on rotation so the list reopens with the same
     * filter.
     */
    int showfiltro = 0;

    /**
     * Order matters: the session is checked before any view work, extras are read before saved
     * state so a recreated activity keeps the client it was showing, and empresa must exist before
     * the click listeners that read its id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared first so that, if the session check returns early, later code sees no flipper
        // from a previous state.
        viewflipper = null;
        context=this;

        funciones = new Funciones(this);

        // Sin sesion valida se vuelve a la pantalla principal
        if (App.getID() == 0 || funciones.Cuenta.getId() == 0) {
            // Without a valid app id or account id the user is sent to Main and this activity ends
            // without building any UI.
            startActivity(new Intent(context, Main.class));
            finish();
            // super.onCreate must still run on the early-return path; an Activity whose onCreate
            // skips the superclass call throws when the framework checks for it.
            super.onCreate(savedInstanceState);
            return;
        }

        cuenta = funciones.Cuenta;

        funciones.ActionBar(R.string.Clientes_Perfil);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.clientes_perfil);
        extras = getIntent().getExtras();

        gestureDetector = new GestureDetector(context, new MyGestureDetector());

        viewflipper = findViewById(R.id.viewflipperClientesPerfil);
        progressBar = findViewById(R.id.progress_circular);
        fabAcciones = findViewById(R.id.fabAccion);
        fabEdit = findViewById(R.id.fabEdit);
        fabEditVisible = findViewById(R.id.fabEditVisible);
        fabMasAcciones = findViewById(R.id.fabMasAcciones);
        fabTomarPedido = findViewById(R.id.fabTomarPedido);
        txtTomarPedido = findViewById(R.id.txtTomarPedido);
        txtEdit = findViewById(R.id.txtEdit);
        txtMasAcciones = findViewById(R.id.txtMasAcciones);

        // Bundle getters return 0, false or null for missing keys, so an intent without
        // "idempresa" leaves idempresa at 0.
        if(extras!=null){
            idempresa = extras.getLong("idempresa");
            idsession = extras.getString("idsession");
            showvisitas = extras.getBoolean("showvisitas");
            showfiltro = extras.getInt("showfiltro");
            filtro = extras.getString("filtro");
            tomarpedido = extras.getBoolean("tomarpedido");
        }

        // Runs after the extras block so values saved before a rotation or process restart
        // override the original intent values, for example the client reached by swiping instead
        // of the one first opened.
        if(savedInstanceState!=null){
            tomarpedido = savedInstanceState.getBoolean("tomarpedido");
            idempresa = savedInstanceState.getLong("idempresa");
            idsession = savedInstanceState.getString("idsession");
            showvisitas = savedInstanceState.getBoolean("showvisitas");
            showfiltro = savedInstanceState.getInt("showfiltro");
            filtro = savedInstanceState.getString("filtro");
        }

        // Built once per activity; later swipes reload the same object through getDatos rather
        // than creating a new one.
        empresa = new Empresas(context, funciones, cuenta, idempresa);

        // setMeasureAllChildren(false) makes the flipper size itself from the visible page only,
        // which matters because the page height varies per client.
        viewflipper.setScrollContainer(true);
        viewflipper.setMeasureAllChildren(false);

        //ON-CLICK listener
        fabAcciones.setOnClickListener(v -> openAcciones(fabAcciones));

        //Tomar Pedido Listener
        View.OnClickListener onClickTomarPedido = v -> {
            /***
            Revisar datos desactualizados
             ***/
            if(empresa.getRequiereActualizarDatos()){

                //Depende de la configuracion, pudiera obligar a actualizar los datos antes de tomar pedido
                boolean requerirActualizar = funciones.ForzarActualizarDatos;

                // When the client's data is out of date the user is asked to update it first; if
                // funciones.ForzarActualizarDatos is set, 0 and null are passed in place of the
                // take-order button and its listener, so only the update path is offered.
                funciones.AlertDialogGo(context.getString(R.string.Actualizar),
                        context.getString(R.string.ActualizacionClienteRequerida),
                        R.string.Actualizar,
                        0,
                        //Permitir tomar pedido si no requiere actualizar
                        requerirActualizar ? 0 : R.string.TomarPedido,
                        (dialog, which) -> {
                            // The update path opens FormularioClientes for this client and
                            // finishes this activity, so returning from the form does not land
                            // back on a stale profile.
                            Bundle bundle1 = new Bundle();
                            bundle1.putLong("idempresa", empresa.getIdEmpresa());
                            Intent intent1 = new Intent(context, FormularioClientes.class);
                            intent1.putExtras(bundle1);
                            startActivity(intent1);
                            finish();
                        }, null,
                        requerirActualizar ? null :
                                (dialog, which) -> funciones.TomarPedido((Activity)context, cuenta, empresa.getIdEmpresa())
                );

            } else {
                // Data is current, so the order is started directly for the client on screen.
                funciones.TomarPedido((Activity)context, cuenta, empresa.getIdEmpresa());
            }
        };

        //Editar Cliente
        View.OnClickListener onClickEditarCliente = v -> {
            // Uses empresa.getIdEmpresa() rather than the idempresa field so that, after swiping,
            // the client being viewed is the one edited.
            Bundle bundle1 = new Bundle();
            bundle1.putLong("idempresa", empresa.getIdEmpresa());
            Intent intent1 = new Intent(context, FormularioClientes.class);
            intent1.putExtras(bundle1);
            context.startActivity(intent1);
            if (context instanceof Activity) {
                ((Activity)context).finish();
            }
        };

        //Mas Acciones (Registrar visita)
        View.OnClickListener onClickMasAcciones = v -> funciones.AlertMotivoVisitas((Activity)context, empresa.getIdEmpresa());

        // POSIBLES ACCIONES
        //Tomar pedido
        fabTomarPedido.setOnClickListener(onClickTomarPedido);
        // The label beside each action button gets the same listener as the button, so tapping
        // either the icon or its text performs the action.
        txtTomarPedido.setOnClickListener(onClickTomarPedido);

        //Editar cliente
        fabEditVisible.setOnClickListener(onClickEditarCliente);
        // fabEdit is the edit entry inside the expandable menu; fabEditVisible above performs the
        // same action without opening it.
        fabEdit.setOnClickListener(onClickEditarCliente);
        txtEdit.setOnClickListener(onClickEditarCliente);

        //Mas Acciones (Registrar visita)
        fabMasAcciones.setOnClickListener(onClickMasAcciones);
        // Opens the visit-reason dialog for the client currently on screen.
        txtMasAcciones.setOnClickListener(onClickMasAcciones);
    }

    /**
     * Cierra el diálogo abierto al destruir la actividad
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cerrar y liberar el diálogo abierto
        if (funciones != null && funciones.dialog != null) {
            // cancel() fires any cancel listener before dismiss() removes the window; clearing the
            // reference stops funciones holding a dialog tied to a destroyed activity.
            funciones.dialog.cancel();
            funciones.dialog.dismiss();
            funciones.dialog = null;
        }
    }

    /**
     * Toggles the floating action menu: flips accionesOpen, rotates the main button open or
     * closed, then shows or hides the secondary actions to match the new state.
     */
    void openAcciones(FloatingActionButton fabAcciones){
        Log.d(TAG, "openAcciones: Abrir acciones: "+accionesOpen);
        if(!accionesOpen){
            accionesOpen=true;
            fabAcciones.startAnimation(Animaciones.RoateOpen(context));
        } else{
            accionesOpen=false;
            fabAcciones.startAnimation(Animaciones.RoateClose(context));
        }
        setVisibility(accionesOpen);
    }

    /**
     * Shows or hides every secondary action and its label together; hidden buttons are also made
     * non-clickable and non-focusable so they cannot be triggered while gone.
     */
    void setVisibility(boolean visible){
        if(visible) {
            fabMasAcciones.setVisibility(View.VISIBLE);
            fabMasAcciones.startAnimation(Animaciones.FromBottom(context));
            fabMasAcciones.setClickable(true);
            fabMasAcciones.setFocusable(true);

            txtMasAcciones.setVisibility(View.VISIBLE);
            txtMasAcciones.startAnimation(Animaciones.FromBottomLabel(context));

            fabEdit.setVisibility(View.VISIBLE);
            fabEdit.startAnimation(Animaciones.FromBottom(context));
            fabEdit.setClickable(true);
            fabEdit.setFocusable(true);

            txtEdit.setVisibility(View.VISIBLE);
            txtEdit.startAnimation(Animaciones.FromBottomLabel(context));

            fabTomarPedido.setVisibility(View.VISIBLE);
            fabTomarPedido.startAnimation(Animaciones.FromBottom(context));
            fabTomarPedido.setClickable(true);
            fabTomarPedido.setFocusable(true);

            txtTomarPedido.setVisibility(View.VISIBLE);
            txtTomarPedido.startAnimation(Animaciones.FromBottomLabel(context));
        } else{
            // The exit animation starts before the view is set to GONE, so the slide-down is still
            // drawn as the button leaves the layout.
            fabMasAcciones.startAnimation(Animaciones.ToBottom(context));
            fabMasAcciones.setVisibility(View.GONE);
            fabMasAcciones.setClickable(false);
            fabMasAcciones.setFocusable(false);

            txtMasAcciones.startAnimation(Animaciones.ToBottomLabel(context));
            txtMasAcciones.setVisibility(View.GONE);

            fabEdit.startAnimation(Animaciones.ToBottom(context));
            fabEdit.setVisibility(View.GONE);
            fabEdit.setClickable(false);
            fabEdit.setFocusable(false);

            txtEdit.startAnimation(Animaciones.ToBottomLabel(context));
            txtEdit.setVisibility(View.GONE);

            fabTomarPedido.startAnimation(Animaciones.ToBottom(context));
            fabTomarPedido.setVisibility(View.GONE);
            fabTomarPedido.setClickable(false);
            fabTomarPedido.setFocusable(false);

            txtTomarPedido.startAnimation(Animaciones.ToBottomLabel(context));
            txtTomarPedido.setVisibility(View.GONE);
        }
    }

    /**
     * The profile page is built off the main thread so the progress indicator stays visible while
     * client data is read; the result comes back through handlerClientes.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState){

        super.onPostCreate(savedInstanceState);

        // The Handler is created here on the main thread, so it binds to the main Looper and
        // handleMessage runs where views may be attached.
        handlerClientes = new HandlerClientes(this, viewflipper, progressBar);

        // The worker builds the whole ScrollView by calling DatosCliente with the shared context
        // and empresa fields, then posts it as the message object.
        Thread thread_siguiente = new Thread(() -> {
            // Gives this worker thread a Looper so code that requires one on the current thread
            // does not throw; loop() is never called, so the thread does not block.
            Looper.prepare();
            Message mensaje = new Message();
            // The message carries the finished ScrollView; HandlerClientes only adds it if the
            // object really is a ScrollView.
            mensaje.obj = DatosCliente(context, empresa);
            handlerClientes.sendMessage(mensaje);
            // The Looper prepared above is quit once the message has been sent so the thread can
            // end.
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        });
        thread_siguiente.start();

    }

    /**
     * Refreshes the selected account through funciones each time the activity returns to the
     * foreground, then logs the client currently shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        funciones.getCuentaSeleccionada();
        Log.d(TAG, "onResume idempresa: "+empresa.getIdEmpresa());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuclientes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each menu entry either opens another screen, shows a dialog or runs Atras; the method
     * returns false in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id==R.id.menuprincipal){
            Intent i = new Intent(context, MenuPrincipal.class);
            startActivity(i);
            finish();
        } else if(id==R.id.menusearch){
            // Opens the shared search dialog with this screen's order and session state and the
            // base currency; the remaining arguments are fixed defaults.
            funciones.AlertSearchDialog(this, true, false, tomarpedido, idsession, 0L, "", funciones.MonedaBase, 0.0, 0L);
        } else if(id==R.id.menuacercade){
            funciones.AcercaDeDialog(this);
        } else if(id==R.id.menuayuda){
            // The help page address is built from the activity's local class name, so each screen
            // opens its own help topic.
            String url = "https://www.help-portal.example/mobile/help.aspx?q=" + this.getLocalClassName();
            funciones.AlertWebViewDialog(url);
        } else if(id== android.R.id.home){
            // The toolbar's up arrow behaves exactly like the hardware back key.
            Atras();
        }
        return false;
    }

    /**
     * Listener Boton Atras
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back builds the Clientes intent through Atras; super.onKeyDown still runs afterwards for
        // every key, including back.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            Atras();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the same keys onCreate reads back from savedInstanceState, so both must keep the same
     * names and types.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("tomarpedido", tomarpedido);
        // Stores the id of the client on screen, which after swipes may differ from the idempresa
        // the activity was opened with.
        outState.putLong("idempresa", empresa.getIdEmpresa());
        outState.putString("idsession", idsession);
        outState.putBoolean("showvisitas", showvisitas);
        outState.putInt("showfiltro", showfiltro);
        outState.putString("filtro", filtro);
    }

    /**
     * Bloque de datos del Cliente
     * @return Retorna una vista con toda la informacion del Cliente
     */
    public ScrollView DatosCliente(Context context, Empresas empresa){

        // Builds the client page as a single vertical LinearLayout inside a ScrollView: header and
        // status warnings, balances and credit for non-client profiles, code and visit date,
        // address, branches, phones, contacts, downloads, extra details, orders, requested
        // products, receivables and unsynced baskets, in that fixed order. It runs on the worker
        // thread at start-up and on the main thread after each swipe. Spacing comes from
        // density-converted 15 and 5 dp values.
        int separacion = funciones.getDipDensity(15);
        int padding_top = funciones.getDipDensity(5);
        int padding_bottom = funciones.getDipDensity(5);

        // Re-reads the position from empresa on every build, so the pagination label and the swipe
        // bounds always match the client just loaded.
        posicion = empresa.getPosition();

        /**
         *
         * Parametros de telefono
         */
        LinearLayout.LayoutParams paramsTelefono = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, funciones.getPixelDensity(32));
        // Shared by every phone row: wrap width and a fixed 32-unit height from getPixelDensity,
        // with the standard top and bottom margins.
        paramsTelefono.setMargins(0, padding_top, 0, padding_bottom);

        /**
         * LinearLayout General
         */
        LinearLayout general = new LinearLayout(context);
        // All sections are added to this one container in order; its WRAP_CONTENT height lets the
        // enclosing ScrollView scroll through everything.
        general.setOrientation(LinearLayout.VERTICAL);
        general.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        general.setPadding(0, padding_top, 0, padding_bottom);

        // Right-aligned "page X of N" label built from posicion and empresa.getSize(), for example
        // posicion 3 with 40 clients reads "page 3 of 40".
        TextView lblPaginacion = funciones.ControlLabel(getString(R.string.Pagina)+" "+posicion+" "+getString(R.string.de)+" "+empresa.getSize(), GravityCompat.END);
        lblPaginacion.setTextAppearance(context, R.style.FontGray);
        general.addView(lblPaginacion);

        /**
         * Nombre
         */
        TextView nombre = new TextView(context, null, R.attr.Titulo);
        // Title-styled name is always shown; the trade name below appears only when it is
        // non-empty and differs from this name.
        nombre.setText(empresa.getNombre());
        nombre.setPadding(0, padding_top, 0, padding_bottom);
        general.addView(nombre);

        /**
         * Nombre Comercial
         */
        if(!funciones.EsVacio(empresa.getComercial()) && !empresa.getComercial().equals(empresa.getNombre())){
            // Skipped when the trade name equals the legal name, to avoid showing the same text
            // twice.
            TextView comercial = new TextView(context, null, R.attr.SubTitulo);
            comercial.setText(empresa.getComercial());
            comercial.setPadding(0, padding_top, 0, padding_bottom);
            general.addView(comercial);
        }

        /**
         * Rif
         */
        TextView rif = funciones.ControlLabel(
                getString(R.string.FormularioClienteRif)+": "+empresa.getRif(),
                GravityCompat.START);
        // Tax id row with a grey bottom border separating the header from the status warnings that
        // follow.
        rif.setPadding(0, padding_top, 0, padding_bottom);
        rif.setLayoutParams(funciones.params());
        rif.setTextAppearance(context, R.style.FontGray);
        rif.setBackgroundResource(R.drawable.borde_bottom_gray);
        general.addView(rif);


        /***
        VALIDAR SI ESTA BLOQUEADA -------------------------------------------------

        * Con el estatus(Bloqueada) 0 <- Activa, 1 <- Temporal 'Vencida', 2 <- Permanente
         ***/

        /***
         REQUIERE ACTUALIZAR DATOS
         ***/
        if(empresa.getRequiereActualizarDatos()){
            // Orange warning shown when the client's data must be updated; it is clickable and
            // leads to the same edit form as the edit action.
            TextView requiere_actualizar_datos = new TextView(context, null, R.attr.TextoBold);
            requiere_actualizar_datos.setText(getString(R.string.ActualizacionClienteRequerida));
            requiere_actualizar_datos.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones, null));
            requiere_actualizar_datos.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorNaranjaClaro, null));
            requiere_actualizar_datos.setPadding(0, padding_top, 0, padding_bottom);
            requiere_actualizar_datos.setClickable(true);
            requiere_actualizar_datos.setFocusable(true);
            // Opens FormularioClientes for this client and finishes the current activity when
            // context is an Activity.
            requiere_actualizar_datos.setOnClickListener(v -> {
                Bundle bundle1 = new Bundle();
                bundle1.putLong("idempresa", empresa.getIdEmpresa());
                Intent intent1 = new Intent(context, FormularioClientes.class);
                intent1.putExtras(bundle1);
                context.startActivity(intent1);
                if (context instanceof Activity) {
                    ((Activity)context).finish();
                }
            });
            general.addView(requiere_actualizar_datos);
        }

        /***
         BLOQUEADA PERMANENTE
         ***/
        if(empresa.getBloqueada()>1){
            // getBloqueada() above 1 shows the red permanent-block warning; exactly 1 shows the
            // orange temporary warning, but only for clients that are not new; 0 shows neither.
            // Each warning opens an explanatory dialog on tap.
            TextView bloqueadaPermanente = new TextView(context, null, R.attr.TextoBold);
            bloqueadaPermanente.setText(getString(R.string.BloqueadoPermanentemente));
            bloqueadaPermanente.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones, null));
            bloqueadaPermanente.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorRojoClaro, null));
            bloqueadaPermanente.setPadding(0, padding_top, 0, padding_bottom);
            bloqueadaPermanente.setClickable(true);
            bloqueadaPermanente.setFocusable(true);
            bloqueadaPermanente.setOnClickListener(v -> funciones.AlertDialog(
                    R.string.BloqueadoPermanentemente,
                    R.string.BloqueadoPermanentementeMensaje));
            general.addView(bloqueadaPermanente);
        } else if(empresa.getBloqueada()==1 && !empresa.getEsNueva()){ //bloqueada temporal
            // A new client with status 1 gets no warning because of the getEsNueva() check.
            TextView bloqueadaTemporal = new TextView(context, null, R.attr.TextoBold);
            bloqueadaTemporal.setText(getString(R.string.BloqueadoTemporalmente));
            bloqueadaTemporal.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones, null));
            bloqueadaTemporal.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorNaranjaClaro, null));
            bloqueadaTemporal.setPadding(0, padding_top, 0, padding_bottom);
            bloqueadaTemporal.setClickable(true);
            bloqueadaTemporal.setFocusable(true);

            bloqueadaTemporal.setOnClickListener(v -> funciones.AlertDialog(
                    R.string.BloqueadoTemporalmente,
                    R.string.BloqueadoTemporalmenteMensaje));

            general.addView(bloqueadaTemporal);
        }

        /***
        Perfil de Vendedor para Saldo y limite de credito
         ***/
        if(!cuenta.getPerfil().equalsIgnoreCase("cliente")){

            // One EmpresasSaldos per currency: every currency from Monedas when
            // funciones.EsMultiple is set, otherwise only funciones.Moneda().
            List<EmpresasSaldos> saldos = new ArrayList<>();

            /***
             Saldos por moneda
             ***/
            if(funciones.EsMultiple){

                // Each balance is constructed for this client and one currency ISO code.
                Monedas monedas = new Monedas(funciones);
                for(Monedas m : monedas.getLista()){
                    saldos.add(new EmpresasSaldos(context, funciones, cuenta, empresa.getIdEmpresa(), m.ISO));
                }

            } else{
                // Single-currency mode asks only for the balance in the configured currency.
                saldos.add(new EmpresasSaldos(context, funciones, cuenta, empresa.getIdEmpresa(), funciones.Moneda()));
            }

            /***
             Parametros de los saldos
             ***/
            LinearLayout.LayoutParams paramsSaldo = funciones.paramswrap(5, 15, 5, 0);

            // One-column grid so each currency's balance sits on its own row instead of
            // overlapping.
            GridLayout llSaldos = new GridLayout(context);
            llSaldos.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.borde_top_bottom, null));
            llSaldos.setLayoutParams(funciones.paramswrap());
            llSaldos.setPadding(10, 10, 10, 10);
            llSaldos.setColumnCount(1);

            // Counts balances actually shown; the history button is added only when at least one
            // balance passed the filter.
            final int[] num = {0};

            // General para saldos para que no aparezcan encimados
            if(saldos.size()>0){
                for(EmpresasSaldos saldo : saldos){
                    // Only positive available balances are listed; a zero or negative Disponible
                    // hides that currency, for example 0.00 in one currency and 150.00 in another
                    // shows just the second.
                    if(saldo.Disponible>0){
                        TextView lblSaldo = funciones.ControlLabel(saldo.Moneda + " " + funciones.FormatNumber(saldo.Disponible));
                        lblSaldo.setLayoutParams(funciones.paramswrap(10, 0, 0, 0));
                        llSaldos.addView(lblSaldo, paramsSaldo);
                        num[0]++;
                    }
                }

                /***
                 historial de saldo
                 ***/
                if(num[0]>0){
                    // Link-styled button opening the balance history dialog; its background
                    // follows dark mode.
                    Button historico_de_saldo = funciones.ControlButton( getString(R.string.HistoricoSaldo), R.attr.Link);
                    historico_de_saldo.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);

                    historico_de_saldo.setClickable(true);
                    historico_de_saldo.setFocusable(true);

                    if(funciones.ModoOscuroActivado()){
                        historico_de_saldo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones_dark, null));
                    } else {
                        historico_de_saldo.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones, null));
                    }

                    historico_de_saldo.setOnClickListener(v -> {
                        // Passes this activity's class and original extras so the history dialog
                        // can hand them back when navigating.
                        funciones.AlertDialogHistoricoSaldo(empresa.getIdEmpresa(), ClientesPerfil.class, extras);
                    });

                    // The system history icon is cast to BitmapDrawable and scaled to 48x48 pixels
                    // before being placed at the button's right edge; the null check skips the
                    // icon if the drawable is missing.
                    @SuppressWarnings("deprecation")
                    BitmapDrawable d = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_recent_history, null);
                    if(d!=null){
                        Bitmap b = d.getBitmap();
                        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 48, 48, true);
                        historico_de_saldo.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(getResources(), bitmapResized), null);
                    }

                    llSaldos.addView(historico_de_saldo, paramsSaldo);
                }
            }

            // The balance grid is added even when no balance passed the filter, leaving only its
            // bordered container.
            general.addView(llSaldos, funciones.params(0, 10, 0, 10));

        }


        /**
         *
         * Limite de Credito
         */
        LimiteCredito credito = empresa.getLimiteCredito();
        // The credit block appears when there are credit days, a credit amount or a global
        // discount; for example a client with 30 days, no amount and no discount shows only the
        // days row.
        if(credito.Dias>0 || credito.Monto>0 || !funciones.EsVacio(empresa.getPorcentajeDescuentoGlobal())){

            LinearLayout.LayoutParams paramsTexto = funciones.paramswrap(5, 10, 5, 0);

            GridLayout gl_creditos = new GridLayout(context);
            gl_creditos.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.borde_top_bottom, null));
            gl_creditos.setLayoutParams(funciones.paramswrap());
            gl_creditos.setPadding(10, 10, 10, 10);
            gl_creditos.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorGrisMuyClaro, null));

            // Two columns lay out label and value pairs side by side, so every addView below must
            // come in pairs to keep rows aligned.
            gl_creditos.setColumnCount(2);

            /***
             1. Porcentaje de descuento global
             ***/
            if(!funciones.EsVacio(empresa.getPorcentajeDescuentoGlobal())) {

                TextView lblDescuentoGlobal = new TextView(context, null, R.attr.SubTitulo);
                lblDescuentoGlobal.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAzul, null));
                lblDescuentoGlobal.setText(R.string.DescuentoGlobal);

                // The stored percentage is shown with a "%" suffix, for example 5 becomes "5%".
                String porcentajedescuento = empresa.getPorcentajeDescuentoGlobal() + "%";
                TextView valDescuentoGlobal = new TextView(context, null, R.attr.SubTitulo);
                valDescuentoGlobal.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAzul, null));
                valDescuentoGlobal.setText(porcentajedescuento);

                gl_creditos.addView(lblDescuentoGlobal, paramsTexto);
                gl_creditos.addView(valDescuentoGlobal, paramsTexto);
            }

            /***
            1.5 Limite de Credito en Dias
             ***/
            if(credito.Dias>0) {
                TextView lblLimiteCredito = funciones.ControlLabel(R.string.LimiteCredito);

                TextView valLimiteCredito = new TextView(context, null, R.attr.Texto);
                // Credit term text: the day count followed by the localized word for days, for
                // example "30 Dias".
                String dias = credito.Dias+" "+getString(R.string.Dias);
                valLimiteCredito.setGravity(GravityCompat.END);
                valLimiteCredito.setText(dias);

                // In dark mode both texts are forced to the app's dark colour because the block
                // keeps its very light grey background.
                if(funciones.ModoOscuroActivado()){
                    lblLimiteCredito.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
                    valLimiteCredito.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
                }

                /***
                 1.7 Contenedores de labels y valores
                 ***/
                gl_creditos.addView(lblLimiteCredito, paramsTexto);
                gl_creditos.addView(valLimiteCredito, paramsTexto);
            }


            /***
             2. Monto limite de credito y disponible
             ***/
            if(credito.Monto>0){
                TextView lblLimiteCreditoMonto = funciones.ControlLabel(R.string.LimiteCreditoMonto);

                TextView valLimiteCreditoMonto = new TextView(context, null, R.attr.Texto);
                // Credit limit amount in the configured currency, formatted by
                // funciones.FormatNumber.
                valLimiteCreditoMonto.setText(funciones.Moneda() + " "+funciones.FormatNumber(credito.Monto));

                if(funciones.ModoOscuroActivado()){
                    lblLimiteCreditoMonto.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
                    valLimiteCreditoMonto.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
                }

                gl_creditos.addView(lblLimiteCreditoMonto, paramsTexto);
                gl_creditos.addView(valLimiteCreditoMonto, paramsTexto);

                int color;
                // Colour reflects credit use from credito.Porcentaje: above 99 red, above 80 up to
                // 99 orange, 80 or less green; for example 85 is orange and exactly 80 is green.
                if(credito.Porcentaje>99){
                    color = R.color.colorRojoDortaLia;
                } else if(credito.Porcentaje>80){
                    color = R.color.colorNaranjaDortaLia;
                } else {
                    color = R.color.colorVerdeDortaLia;
                }

                TextView lblLimiteCreditoDisponible = new TextView(context, null, R.attr.SubTitulo);
                lblLimiteCreditoDisponible.setTextColor(ResourcesCompat.getColor(getResources(), color, null));
                lblLimiteCreditoDisponible.setText(R.string.LimiteCreditoDisponible);

                TextView valLimiteCreditoDisponible = new TextView(context, null, R.attr.SubTitulo);
                valLimiteCreditoDisponible.setTextColor(ResourcesCompat.getColor(getResources(), color, null));
                // Available credit uses the same currency and colour as its label.
                valLimiteCreditoDisponible.setText(funciones.Moneda() + " "+funciones.FormatNumber(credito.Disponible));

                gl_creditos.addView(lblLimiteCreditoDisponible, paramsTexto);
                gl_creditos.addView(valLimiteCreditoDisponible, paramsTexto);
            }

            general.addView(gl_creditos, funciones.params());

        }



        /***
        CODIGO DE CLIENTE
         ***/
        TextView codigo = new TextView(context, null, R.attr.Texto);
        // Bold label followed by the client code, rendered from a small HTML string.
        codigo.setText(HtmlCompat.fromHtml("<b>"+getString(R.string.FormularioClienteCodigo)+":</b> " + empresa.getCodigoEmpresa(), 0));
        codigo.setPadding(0, padding_top, 0, padding_bottom);
        general.addView(codigo);

        /***
        FECHA ULTIMA VISITA FORMATEADA
         ***/
        TextView fecha = new TextView(context, null, R.attr.Texto);
        // Last visit date as formatted by funciones.FormatFecha.
        fecha.setText(HtmlCompat.fromHtml("<b>"+getString(R.string.FechaUltimaVisita)+":</b> " + funciones.FormatFecha(empresa.getFechaUltimaVisita()), 0));
        fecha.setPadding(0, padding_top, 0, padding_bottom);
        general.addView(fecha);

        /***
         Direccion fiscal
         ***/
        if(!funciones.EsVacio(empresa.getDireccion())){

            TextView direccionTitulo = new TextView(context, null, R.attr.SubTitulo);
            direccionTitulo.setText(getString(R.string.DireccionFiscal));
            direccionTitulo.setPadding(0, padding_top, 0, padding_bottom);
            direccionTitulo.setBackgroundResource(R.drawable.borde_bottom_gray);
            // Address header and text appear only when an address exists; the header gets the
            // standard section spacing above it.
            general.addView(direccionTitulo, funciones.paramswrap(0, separacion, 0, 0));

            TextView direccion = new TextView(context, null, R.attr.Texto);
            direccion.setPadding(0, padding_top, 0, padding_bottom);
            direccion.setText(empresa.getDireccion());
            general.addView(direccion);
        }

        /***
        Sucursales
         ***/

        TextView sucursalesTitulo = new TextView(context, null, R.attr.SubTitulo);
        sucursalesTitulo.setText(R.string.Sucursales);
        sucursalesTitulo.setPadding(0, padding_top, 0, padding_bottom);
        sucursalesTitulo.setBackgroundResource(R.drawable.borde_bottom_gray);
        general.addView(sucursalesTitulo, funciones.paramswrap(0, separacion, 0, 0));

        // The branch list comes from empresa, so it changes with each swipe.
        List<EmpresasSucursales> lista_sucursales = empresa.getSucursalesList();
        AdapterSucursales adapterSucursales = new AdapterSucursales(this, funciones, lista_sucursales);

        /***
        Agregar sucursal
         ***/
        TextView agregarSucursal = new TextView(context, null, R.attr.Link);
        agregarSucursal.setText(context.getString(R.string.AgregarSucursal));
        agregarSucursal.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
        agregarSucursal.setCompoundDrawablePadding(10);
        agregarSucursal.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_location, null),null, null, null);
        // Opens the map screen in create mode for this client and finishes this activity;
        // returnClass tells the map which screen to reopen afterwards.
        agregarSucursal.setOnClickListener(v -> {

            Bundle bundle = new Bundle();
            bundle.putLong("idempresa", empresa.getIdEmpresa());
            bundle.putString("form", formAction.Crear.toString());
            bundle.putString("returnClass", this.getClass().getName());

            Intent intent = new Intent(context, Mapa.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();

        });
        general.addView(agregarSucursal);

        // The count label and list are added only when the client has at least one branch; the add
        // link above is always shown.
        if(adapterSucursales.getItemCount()>0) {

            // Right-aligned parameters for the count label with small top and right margins.
            LinearLayout.LayoutParams parametros = funciones.params(GravityCompat.END, true);
            parametros.setMargins(0, 10, 10, 0);
            TextView lblSucursales = funciones.ControlLabel(getString(R.string.Direcciones)+": "+adapterSucursales.getItemCount(),
                    GravityCompat.END,
                    R.attr.TextoInfo,
                    0,
                    0);
            general.addView(lblSucursales, parametros);

            // One-column vertical grid holding the branch rows from AdapterSucursales.
            RecyclerView listaSucursales = new RecyclerView(context);
            listaSucursales.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false));
            listaSucursales.setDrawingCacheEnabled(true);
            listaSucursales.setNestedScrollingEnabled(true);
            listaSucursales.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            listaSucursales.setItemAnimator(new DefaultItemAnimator());
            listaSucursales.setAdapter(adapterSucursales);
            general.addView(listaSucursales);
        }

        /**
         *
         * Los telefonos tienen que aparecer debajo de las sucursales
         */

        if(!funciones.EsVacio(empresa.getTelefono())){

            //separacion de los telefonos
            String[] numeros = empresa.getTelefono().split("/");

            // Phones are stored as one string separated by "/", for example
            // "2121234567/04141234567" gives two rows, each formatted and tappable.
            TextView telefonosTitulo = new TextView(context, null, R.attr.SubTitulo);
            telefonosTitulo.setText(R.string.Telefonos);
            telefonosTitulo.setPadding(0, padding_top, 0, padding_bottom);
            telefonosTitulo.setBackgroundResource(R.drawable.borde_bottom_gray);
            general.addView(telefonosTitulo, funciones.paramswrap(0, separacion, 0, 0));

            // Each part is formatted by its character length, spaces included, because numero is
            // not trimmed before formatting.
            for (final String numero : numeros) {

                // Empty parts and parts of six characters or fewer are skipped entirely.
                if (!funciones.EsVacio(numero) && numero.length() > 6) {

                    String telefono_format;

                    // 7 characters: "1234567" becomes "123 4567"; 8 or 9: "12345678" becomes "123
                    // 456 78".
                    if (numero.length() <= 7) {
                        telefono_format = numero.replaceAll("(\\d{3})(\\d+)", "$1 $2");//123 1234
                    } else if ((numero.length() <= 9)) {
                        telefono_format = numero.replaceAll("(\\d{3})(\\d{3})(\\d+)", "$1 $2 $3");//123 456 123
                    } else if (numero.length() <= 10) {
                        // 10 characters: "2121234567" becomes "(212) 123 4567".
                        telefono_format = numero.replaceAll("(\\d{3})(\\d{3})(\\d+)", "($1) $2 $3");//(123) 456 1234
                    } else if (numero.length() <= 11) {
                        // 11 characters: "04141234567" becomes "(0414) 123 4567".
                        telefono_format = numero.replaceAll("(\\d{4})(\\d{3})(\\d+)", "($1) $2 $3");//(1234) 567 1234
                    } else if (numero.length() <= 12) {
                        // 12 characters: "581234567890" becomes "58 (123) 456 7890".
                        telefono_format = numero.replaceAll("(\\d{2})(\\d{3})(\\d{3})(\\d+)", "$1 ($2) $3 $4");
                    } else if (numero.length() <= 13) {
                        // 13 characters matches only a leading "+" and two digits, so
                        // "+581234567890" becomes "+58 (123) 456 7890"; other 13-character strings
                        // stay unchanged.
                        telefono_format = numero.replaceAll("(\\+\\d{2})(\\d{3})(\\d{3})(\\d+)", "$1 ($2) $3 $4");
                    } else if (numero.length() <= 14) {
                        // 14 characters: with "+" it is "+58 (4141) 234 567"; without it a 4-3-3
                        // split is used.
                        if (numero.startsWith("+")) {
                            telefono_format = numero.replaceAll("(\\+\\d{2})(\\d{4})(\\d{3})(\\d+)", "$1 ($2) $3 $4");
                        } else {
                            telefono_format = numero.replaceAll("(\\d{4})(\\d{3})(\\d{3})(\\d+)", "$1 ($2) $3 $4");
                        }
                    } else {
                        // 15 or more characters: four, four and three digits are grouped and any
                        // remainder follows; strings that do not match stay as typed.
                        telefono_format = numero.replaceAll("(\\d{4})(\\d{4})(\\d{3})(\\d*)", "$1 ($2) $3 $4");//1234 (5678) 901 2345
                    }

                    TextView telefono = new TextView(context, null, R.attr.Link);
                    telefono.setText(telefono_format);
                    telefono.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
                    telefono.setLayoutParams(paramsTelefono);
                    telefono.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone_64, 0, 0, 0);
                    telefono.setCompoundDrawablePadding(funciones.getDipDensity(5));
                    // Tapping a phone row calls the raw number; the formatted text is only for
                    // display.
                    telefono.setOnClickListener(v -> {

                        try {

                            // The tel: URI uses the trimmed original part, not the formatted text,
                            // so spaces and brackets never reach the dialer.
                            String phoneNumber = "tel:" + numero.trim();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));

                            // ACTION_CALL needs CALL_PHONE at run time; without it a dialog
                            // explains why, and no call is placed on this tap.
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                // Solicitar permiso para llamadas
                                funciones.AlertDialogGo("Permiso requerido",
                                        context.getString(R.string.ErrorPermisosNecesarios),
                                        R.string.Permitir,
                                        0,
                                        R.string.Cancelar,
                                        (dialogInterface, i) -> {
                                            // Requests the permission with request code 0; once
                                            // granted, the next tap takes the else branch and
                                            // places the call.
                                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                                            dialogInterface.cancel();
                                            dialogInterface.dismiss();
                                        },
                                        null,
                                        (dialogInterface, i) -> {
                                            dialogInterface.cancel();
                                            dialogInterface.dismiss();
                                        }
                                );
                            } else {
                                // Permission already granted, so the call starts immediately.
                                startActivity(intent);
                            }
                        } catch (ActivityNotFoundException ae) {
                            // No app can handle the call intent; the exception message is shown as
                            // a short notice.
                            funciones.MensajeCorto(context, ae.getMessage());
                        } catch (Exception e) {
                            // Any other failure is sent to Funciones.CrashlyticsLogException
                            // instead of crashing the screen.
                            Funciones.CrashlyticsLogException(e);
                        }
                    });
                    general.addView(telefono, funciones.paramswrap());
                }
            }
        }

        /***
        CONTACTOS
         ***/
        List<EmpresasContactos> lista_contactos = empresa.getContactosList();
        // The contacts adapter also gets idempresa, the field from the original extras, while
        // other calls here use empresa.getIdEmpresa().
        AdapterContactos adapterContactos = new AdapterContactos(this, funciones, idempresa, lista_contactos );

        // The list and the count label are created before the add-contact listener because that
        // listener passes both to AlertViewContacto.
        RecyclerView listaContactos = new RecyclerView(context);

        // Right-aligned count of contacts, for example "Contactos: 3"; it is added to the page
        // below the add link.
        TextView contactosInfo = funciones.ControlLabel(getString(R.string.Contactos)+": "+adapterContactos.getItemCount(),
                GravityCompat.END,
                R.attr.TextoInfo,
                0,
                0);

        TextView contactosTitulo = new TextView(context, null, R.attr.SubTitulo);
        contactosTitulo.setText(R.string.Contactos);
        contactosTitulo.setPadding(0, padding_top, 0, padding_bottom);
        contactosTitulo.setBackgroundResource(R.drawable.borde_bottom_gray);
        general.addView(contactosTitulo, funciones.paramswrap(0, separacion, 0, 0));

        /***
         Agregar nuevo contacto
         ***/
        TextView agregarContacto = new TextView(context, null, R.attr.Link);
        agregarContacto.setText(context.getString(R.string.AgregarContacto));
        agregarContacto.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
        agregarContacto.setCompoundDrawablePadding(10);
        agregarContacto.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_add_customer_64, null),null, null, null);
        agregarContacto.setOnClickListener(v -> {

            // A contact built with id 0 is used as a blank contact for the creation dialog.
            EmpresasContactos newContacto = new EmpresasContactos(context, funciones,  0L);

            // The dialog receives the adapter, list, count label and current contact count so it
            // can update them in place after a save; false is passed as the last option.
            funciones.AlertViewContacto(this,
                    empresa.getIdEmpresa(),
                    newContacto,
                    adapterContactos,
                    listaContactos,
                    contactosInfo,
                    empresa.getContactosList().size(),
                    false
            );

        });
        general.addView(agregarContacto);

        LinearLayout.LayoutParams parametros = funciones.params(GravityCompat.END, true);
        parametros.setMargins(0, 10, 10, 0);
        // Unlike branches, the contact count and list are always added, so a client without
        // contacts shows a count of 0.
        general.addView(contactosInfo, parametros);

        // Contacts are laid out two per row.
        listaContactos.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
        listaContactos.setDrawingCacheEnabled(true);
        listaContactos.setNestedScrollingEnabled(true);
        listaContactos.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        listaContactos.setItemAnimator(new DefaultItemAnimator());
        listaContactos.setAdapter(adapterContactos);
        general.addView(listaContactos);

        /***
         DESCARGAR
         ***/
        TextView descargarTitulo = new TextView(context, null, R.attr.SubTitulo);
        descargarTitulo.setText(getString(R.string.Descargar));
        descargarTitulo.setPadding(0, padding_top, 0, padding_bottom);
        descargarTitulo.setBackgroundResource(R.drawable.borde_bottom_gray);
        general.addView(descargarTitulo, funciones.paramswrap(0, separacion, 0, 0));

        /***
        Descargar Catalogo
         ***/
        TextView catalogo = funciones.ControlLabel(getString(R.string.CatalogoPersonalizado),
                GravityCompat.START | Gravity.CENTER_VERTICAL,
                R.attr.Link,
                R.drawable.pdf_icon,
                0);

        catalogo.setSelected(true);
        catalogo.setFocusable(true);
        catalogo.setPadding(0, padding_top, 0, padding_bottom);
        // The catalogue download needs a network connection; offline, a no-connection dialog is
        // shown instead.
        catalogo.setOnClickListener(v ->{

            if(funciones.isNetworkAvailable(context)){
                funciones.AlertDialogCatalogoPdf(empresa.getIdEmpresa(), "");
            } else{
                funciones.AlertDialog(R.string.ErrorSinConexion);
            }
        });

        // The catalogue row is built every time but added only when
        // funciones.DescargarCatalaogoPDF is set.
        if(funciones.DescargarCatalaogoPDF) {
            general.addView(catalogo, funciones.paramswrap(0, 10, 0, 10));
        }

        /***
        Descargar Estado de cuenta
        ***/
        TextView estado_de_cuenta = funciones.ControlLabel(getString(R.string.EstadodeCuenta),
                GravityCompat.START | Gravity.CENTER_VERTICAL,
                R.attr.Link,
                R.drawable.pdf_icon,
                0);

        estado_de_cuenta.setSelected(true);
        estado_de_cuenta.setFocusable(true);
        estado_de_cuenta.setPadding(0, padding_top, 0, padding_bottom);

        // After a network check, the user confirms before the account statement PDF opens outside
        // the app.
        estado_de_cuenta.setOnClickListener(v -> {
            if(funciones.isNetworkAvailable(context)){

                funciones.AlertDialogGo(getString(R.string.app_name),
                        getString(R.string.AbrirPDFMensaje),
                        R.string.AbrirDescargar,
                        0,
                        R.string.Cancelar,
                        (dialogInterface, i) -> {

                            // The statement address is the account's base URL plus the statement
                            // path, asking for inline display for this client's id.
                            Uri uri = Uri.parse(cuenta.getUrl() +
                                    "/estado-cuenta.pdf?view=inline&ide=" +
                                    empresa.getIdEmpresa());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "application/pdf");

                            // A chooser lets the user pick any app that views PDFs;
                            // FLAG_ACTIVITY_NEW_TASK is set on the chooser intent before it is
                            // started.
                            Intent intentChooser = Intent.createChooser(intent, context.getString(R.string.DescargarArchivo));
                            intentChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentChooser);

                            dialogInterface.cancel();
                            dialogInterface.dismiss();
                        }, null,
                        (dialogInterface, i) -> {
                            dialogInterface.cancel();
                            dialogInterface.dismiss();
                        });
            } else{
                funciones.AlertDialog(R.string.ErrorSinConexion);
            }
        });

        // As with the catalogue, the statement row is added only when
        // funciones.DescargarEstadoCuenta is set.
        if(funciones.DescargarEstadoCuenta){
            general.addView(estado_de_cuenta, funciones.paramswrap(0, 0, 0, 10));
        }

        // Mas Informacion
        TextView masinfoTitulo = new TextView(context, null, R.attr.SubTitulo);
        masinfoTitulo.setText(getString(R.string.MasInformacion));
        masinfoTitulo.setPadding(0, padding_top, 0, padding_bottom);
        masinfoTitulo.setBackgroundResource(R.drawable.borde_bottom_gray);
        general.addView(masinfoTitulo, funciones.paramswrap(0, separacion, 0, 0));


        // Codigo
        TextView masinfoCodigo = new TextView(context, null, R.attr.Texto);
        // The client code appears again at the top of the extra-information section.
        masinfoCodigo.setText(HtmlCompat.fromHtml("<b>"+getString(R.string.FormularioClienteCodigo)+":</b> " + empresa.getCodigoEmpresa(), 0));
        masinfoCodigo.setPadding(0, padding_top, 0, padding_bottom);
        general.addView(masinfoCodigo);

        // Persona contacto (opcional)
        if(!funciones.EsVacio(empresa.getContacto())){
            // The contact person line appears only when a name is stored.
            TextView masinfoContacto = new TextView(context, null, R.attr.Texto);
            masinfoContacto.setText(HtmlCompat.fromHtml("<b>"+getString(R.string.PersonaContacto)+":</b> " + empresa.getContacto(), 0));
            masinfoContacto.setPadding(0, padding_top, 0, padding_bottom);
            general.addView(masinfoContacto);
        }

        TextView masinfoSegmento = new TextView(context, null, R.attr.Texto);
        // Segment and zone names are shown only when their id is above 0; otherwise the "no
        // segment" or "no zone" text is used.
        masinfoSegmento.setText(HtmlCompat.fromHtml(
                "<b>"+getString(R.string.Segmento)+":</b> "+ (empresa.getSegmento().getIdSegmento()>0 ? empresa.getSegmento().getNombre() : getString(R.string.SinSegmento)),
                0));
        masinfoSegmento.setPadding(0, padding_top, 0, padding_bottom);
        general.addView(masinfoSegmento);

        TextView masinfoZona = new TextView(context, null, R.attr.Texto);
        masinfoZona.setText(HtmlCompat.fromHtml(
                "<b>"+getString(R.string.Zona)+":</b> "+ (empresa.getZona().getIdZona()>0 ? empresa.getZona().getNombre() : getString(R.string.SinZona))
                , 0));
        masinfoZona.setPadding(0, padding_top, 0, padding_bottom);
        general.addView(masinfoZona);

        // The seller line appears only when the client's seller id equals the logged-in account
        // id, and then shows that account's full name.
        if(empresa.getIdVendedor()==cuenta.getIdCuenta()){
            TextView masinfoVendedor = new TextView(context, null, R.attr.Texto);
            masinfoVendedor.setText(HtmlCompat.fromHtml("<b>"+getString(R.string.Vendedor)+":</b> "+ cuenta.getNombreCompleto(), 0));
            masinfoVendedor.setPadding(0, padding_top, 0, padding_bottom);
            general.addView(masinfoVendedor);
        }


        /***
         * Cosas mas especificas o con sentido para un vendedor
         */

        if(!cuenta.getPerfil().equalsIgnoreCase("cliente")) {

            // Listas de precio
            TextView masinfoPrecio = new TextView(context, null, R.attr.Texto);
            // Price-list type shown only to non-client profiles.
            masinfoPrecio.setText(HtmlCompat.fromHtml("<b>"+getString(R.string.TipoPrecio)+":</b> "+ empresa.getTipoCliente(), 0));
            masinfoPrecio.setPadding(0, padding_top, 0, padding_bottom);
            general.addView(masinfoPrecio);


            // Frecuencia de visitas
            TextView masinfoFrecuencia = new TextView(context, null, R.attr.Texto);

            String proximaVisita;

            // getDiaSemana() of -1 or less means no visit schedule; any other value fills the
            // frequency template and computes the next visit.
            if(empresa.getDiaSemana()>-1){
                int diasemana = empresa.getDiaSemana();
                // The {frecuencia} and {diasemana} placeholders in the localized template are
                // replaced, then the next visit date is computed from the last visit, frequency
                // and weekday.
                proximaVisita = "<b>"+getString(R.string.FrecuenciaVisita)+":</b> " +
                        (
                            getString(R.string.FrecuenciaVisitaDias)
                                    .replace("{frecuencia}", String.valueOf(empresa.getFrecuencia()))
                                    .replace("{diasemana}", funciones.getDayOfWeek(diasemana))) +
                        "<br/><b>Próxima visita:</b> " +
                        funciones.FormatFecha(funciones.getProximaVisita(
                                empresa.getFechaUltimaVisita(),
                                empresa.getFrecuencia(),
                                empresa.getDiaSemana()
                        ));
            } else{
                // Without a schedule the line reads "not configured".
                proximaVisita =
                        "<b>"+getString(R.string.FrecuenciaVisita)+":</b> "+
                                context.getString(R.string.NoConfigurado);
            }

            masinfoFrecuencia.setText(HtmlCompat.fromHtml(proximaVisita, 0));
            masinfoFrecuencia.setPadding(0, padding_top, 0, padding_bottom);
            general.addView(masinfoFrecuencia);
        }

        /****
         * separador
         ****/
        View separador = new View(context);
        // A grey bordered line separates the details from the order sections below.
        separador.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.borde_bottom_gray, null));
        separador.setLayoutParams(funciones.params_margin(10));
        general.addView(separador);

        /***
         Ir a pedidos de empresa
         ***/
        if(funciones.MostrarAlmacen && !cuenta.getPerfil().equalsIgnoreCase("cliente")){
            // The warehouse orders link is shown only when funciones.MostrarAlmacen is set and the
            // profile is not "cliente".
            TextView verpedidos = funciones.ControlLabel(getString(R.string.PedidosEnAlmacen),
                    GravityCompat.START | Gravity.CENTER_VERTICAL,
                    R.attr.Link,
                    R.drawable.ic_pedidos,
                    0);

            verpedidos.setSelected(true);
            verpedidos.setFocusable(true);
            verpedidos.setPadding(0, padding_top, 0, padding_bottom);
            verpedidos.setOnClickListener(v -> {
                Intent i = new Intent(context, Pedidos.class);
                Bundle b = new Bundle();

                // The Pedidos tab is chosen from two settings: neither cobros nor requested
                // products gives 1, both give 3, exactly one gives 2.
                if(!funciones.MostrarCobros && !funciones.SolicitarAgotados) {
                    b.putInt("seleccion", 1);
                } else if(funciones.MostrarCobros && funciones.SolicitarAgotados){
                    b.putInt("seleccion", 3);
                } else{
                    b.putInt("seleccion", 2);
                }

                // Pedidos opens filtered by this client's name, and this activity is finished.
                b.putString("search", empresa.getNombre());
                i.putExtras(b);
                startActivity(i);
                finish();
            });
            general.addView(verpedidos, funciones.paramswrap(0, 0, 0, 10));
        }


        /***
        Solicitud de disponibilidad para productos AGOTADOS
        ***/
        if (funciones.SolicitarAgotados){
            // Requested out-of-stock products are listed only when funciones.SolicitarAgotados is
            // set and the client has at least one.
            List<ProductosSolicitados> lista = empresa.getProductosSolicitados();
            int cuantos = lista.size();

            if(cuantos > 0){

                TextView aviso_disponibilidad = funciones.ControlLabel(getString(R.string.AvisoDeDisponiblidad),
                        GravityCompat.START,
                        R.attr.SubTitulo,
                        0,
                        0,
                        0);

                general.addView(aviso_disponibilidad, funciones.paramswrap(0, separacion, 0, 0));

                GridView gridGeneral = new GridView(context);
                gridGeneral.setLayoutParams(funciones.params());
                // AUTO_FIT lets the grid pick its column count from the available width.
                gridGeneral.setNumColumns(GridView.AUTO_FIT);

                AdapterLlegoMercancia adapterLlegoMercancia = new AdapterLlegoMercancia(this, funciones, cuenta, lista, true);
                gridGeneral.setAdapter(adapterLlegoMercancia);

                general.addView(gridGeneral, funciones.params_margin(8));
            }
        }

        /***
        Agregar pedidos pendientes por cobrar
         ***/
        if(!funciones.CobrarBloqueado && funciones.MostrarCobros && !cuenta.getPerfil().equals("cliente")) {

            //Filtro
            TipoPago filtro = TipoPago.Todas;  //Pedidos pendientes por cobrar
            // The local TipoPago filtro shadows the String field filtro inside this block; Todas
            // asks for every pending order summary for this client.
            List<Resumen> resumen = new PedidosxCobrar(context, funciones, cuenta).getResumen(empresa.getIdEmpresa(), filtro);

            // The receivables section appears only when the summary list is not empty; the profile
            // check above uses equals, so it is case-sensitive.
            if (resumen.size() > 0) {

                AdapterPedidosxCobrar adapterPedidos = new AdapterPedidosxCobrar(this, funciones);
                adapterPedidos.set(resumen);

                TextView cobros = new TextView(context, null, R.attr.SubTitulo);
                cobros.setText(context.getString(R.string.PedidosxCobrar));
                cobros.setPadding(0, padding_top, 0, padding_bottom);
                cobros.setBackgroundResource(R.drawable.borde_bottom_gray);
                general.addView(cobros, funciones.paramswrap(0, separacion, 0, 0));

                RecyclerView lista_pedidos_cobrar = new RecyclerView(context);
                lista_pedidos_cobrar.setLayoutParams(funciones.params());
                lista_pedidos_cobrar.setNestedScrollingEnabled(true);
                // Fixed size lets the RecyclerView skip relayout when items change, since its size
                // does not depend on the adapter contents.
                lista_pedidos_cobrar.setHasFixedSize(true);
                lista_pedidos_cobrar.setItemAnimator(new DefaultItemAnimator());
                lista_pedidos_cobrar.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                lista_pedidos_cobrar.setAdapter(adapterPedidos);

                general.addView(lista_pedidos_cobrar);
            }
        }

        //Pedido por sincronizar
        List<Cestas> cestasPendiente = empresa.getCestas(TipoPago.Todas);

        // Baskets not yet synchronized are listed for every profile, but only when this client has
        // any.
        if (cestasPendiente.size() > 0) {

            AdapterPedidosxSincronizar adapterPedidosxSincronizar = new AdapterPedidosxSincronizar(this, funciones, cuenta);
            adapterPedidosxSincronizar.set(cestasPendiente);

            TextView sincronizar = new TextView(context, null, R.attr.SubTitulo);
            sincronizar.setText(context.getString(R.string.xSincronizar));
            sincronizar.setPadding(0, padding_top, 0, padding_bottom);
            sincronizar.setBackgroundResource(R.drawable.borde_bottom_gray);
            general.addView(sincronizar, funciones.paramswrap(0, separacion, 0, 0));

            RecyclerView listaxSincronizar = new RecyclerView(context);
            listaxSincronizar.setLayoutParams(funciones.params());
            listaxSincronizar.setNestedScrollingEnabled(true);
            listaxSincronizar.setHasFixedSize(true);
            listaxSincronizar.setItemAnimator(new DefaultItemAnimator());
            listaxSincronizar.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            listaxSincronizar.setAdapter(adapterPedidosxSincronizar);

            general.addView(listaxSincronizar);
        }

        /***
        Margin bottom, para ver todo el contenido
         ***/
        View margin_bottom = new View(context);
        // An empty view at the end adds room below the last section.
        margin_bottom.setLayoutParams(funciones.params_margin(48));
        general.addView(margin_bottom);

        // The page is wrapped in a ScrollView because the profile can be much taller than the
        // screen.
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touches on the page go through this listener so swipes can be detected while scrolling
        // still works.
        scroll.setOnTouchListener((v, event) -> {

            v.performClick();

            //Pasar de un cliente a otro
            Log.d(TAG, "DatosCliente: i="+posicion);

            // Out-of-range positions are clamped and the event is not passed to the gesture
            // detector; for example posicion 0 becomes 1, and the next touch can swipe.
            if(posicion<1){
                posicion = 1;
                return false;
            } else if(posicion>empresa.getSize()) {
                posicion = empresa.getSize();
                return false;
            } else {
                // Within range, the event goes to the gesture detector; a true result marks the
                // event as consumed.
                return gestureDetector.onTouchEvent(event);
            }

        });
        scroll.addView(general);

        /**
         *
         * Return General
         */
        return scroll;

    }

    /**
     * Distance-only swipe detection: ACTION_DOWN saves the X coordinate and ACTION_UP compares it,
     * with no velocity or vertical check; other actions return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        v.performClick();

        Log.d(TAG, "onTouch: i="+posicion);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                // Returning false here does not consume the down event, so later events in the
                // gesture may never reach this listener.
                downX = event.getX();

                return false;
            }
            case MotionEvent.ACTION_UP: {

                float upX = event.getX();

                // For example down at 400 and up at 200 is a 200-pixel left swipe, above the 150
                // threshold, so it moves to the next client if posicion is below the list size.
                if (downX - upX > SWIPE_MIN_DISTANCE && posicion < empresa.getSize()) {

                    posicion++;
                    // empresa is reloaded with the next client before the page is rebuilt, because
                    // DatosCliente reads everything from it.
                    empresa.getDatos(empresa.getIdNext());
                    // All children are removed first so the flipper only ever holds the page just
                    // built.
                    viewflipper.removeAllViews();
                    viewflipper.addView(DatosCliente(context, this.empresa));
                    viewflipper.setInAnimation(Animaciones.inFromRightAnimation());
                    viewflipper.setOutAnimation(Animaciones.outToLeftAnimation());
                    viewflipper.showNext();

                    return true;

                } else if (upX - downX > SWIPE_MIN_DISTANCE && posicion > 0) {

                    // A right swipe of more than 150 pixels moves to the previous client while
                    // posicion is above 0.
                    posicion--;
                    empresa.getDatos(empresa.getIdBack());
                    viewflipper.removeAllViews();
                    viewflipper.addView(DatosCliente(context, this.empresa));
                    viewflipper.setInAnimation(Animaciones.inFromLeftAnimation());
                    viewflipper.setOutAnimation(Animaciones.outToRightAnimation());
                    viewflipper.showPrevious();

                    return true;
                }

                return false;
            }
        }
        return false;
    }

    /**
     * Menejo de Acciones para el boton atras
     */
    void Atras() {
        // Maps posicion to the list's page block of ten using integer division: posicion 23 gives
        // 20 + 10 = 30, posicion 10 gives 20, posicion 0 gives 10.
        int i = (int) (Math.floor(posicion/10) * 10)+10;
        // Page number for the same position: posicion 23 gives 3, posicion 9 gives 1.
        int pag = (int) (Math.floor(posicion/10) + 1);

        Intent intent = new Intent(ClientesPerfil.this, Clientes.class);
        Bundle bundle = new Bundle();
        bundle.putString("idsession", idsession);
        bundle.putLong("idempresa", empresa.getIdEmpresa());
        // "paginaactual" carries the block end computed above, while "i" carries the page number.
        bundle.putInt("paginaactual", i);
        bundle.putBoolean("showvisitas", showvisitas);
        bundle.putInt("showfiltro", showfiltro);
        bundle.putString("filtro", filtro);
        bundle.putInt("i", pag);
        // Clientes is always reopened with acciontomarpedido set to true.
        bundle.putBoolean("acciontomarpedido", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Static, so it keeps no hidden reference to the outer activity; it holds only the activity,
     * flipper and progress bar passed in and runs on the Looper of the thread that created it.
     */
    private static class HandlerClientes extends Handler {

        final Activity activity;
        final ProgressBar progressBar;
        final ViewFlipper viewFlipper;

        HandlerClientes(Activity activity, ViewFlipper viewFlipper, ProgressBar progressBar){
            this.activity = activity;
            this.viewFlipper = viewFlipper;
            this.progressBar = progressBar;
        }

        @Override
        public void handleMessage(Message mensaje_siguiente) {

            // Nothing is attached if the activity is already finishing, for example when the user
            // left before the page finished building.
            if(!activity.isFinishing()){

                // Only a ScrollView is attached; any other message object is ignored, but the
                // progress bar is still hidden.
                if(mensaje_siguiente.obj instanceof ScrollView){
                    viewFlipper.addView(((ScrollView)mensaje_siguiente.obj));
                }
                // The spinner is hidden once the first page arrives, whether or not a view was
                // attached.
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles flings from the ScrollView's gesture detector; a fling switches clients only if it
     * is mostly horizontal, long enough and fast enough, and the position is within bounds.
     */
    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // More than 250 pixels of vertical drift means the user was scrolling, so the
                // fling is ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                //Siguiente cliente
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math
                        .abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && posicion < empresa
                        .getSize()) {
                    // Left fling: posicion is advanced, then DatosCliente resets it from the
                    // reloaded empresa.
                    posicion++;

                    // Loads the next client into the shared empresa before rebuilding the page.
                    empresa.getDatos(empresa.getIdNext());
                    // Removing every child and adding the new page keeps the flipper at one child;
                    // the in and out animations are set before showNext runs.
                    viewflipper.removeAllViews();

                    viewflipper.addView(DatosCliente(context, empresa));
                    viewflipper.setInAnimation(Animaciones.inFromRightAnimation());
                    viewflipper.setOutAnimation(Animaciones.outToLeftAnimation());
                    viewflipper.showNext();
                    return true;

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math
                        .abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && posicion > 0) {

                    // Right fling: the same steps with the previous client and the opposite
                    // animations.
                    posicion--;
                    empresa.getDatos(empresa.getIdBack());
                    viewflipper.removeAllViews();
                    viewflipper.addView(DatosCliente(context, empresa));
                    viewflipper.setInAnimation(Animaciones.inFromLeftAnimation());
                    viewflipper.setOutAnimation(Animaciones.outToRightAnimation());
                    viewflipper.showPrevious();
                    return true;
                }

            } catch (Exception e) {
                // Any failure while loading or rebuilding is printed and the fling is reported as
                // not handled.
                e.printStackTrace();
            }
            return false;
        }
    }
}
