/*
 * Shows a form for a branch's delivery details (name, address, contact and notes) next to a Google
 * Map where the user sets the branch's location. onCreate checks the session, reads the navigation
 * extras, loads the branch through EmpresasSucursales, builds the form, requests the map
 * asynchronously and starts GPS updates that reach this activity through a GpsReceiver broadcast
 * receiver. Once the map is ready, onMapReady checks location permissions and calls ControlesMapa,
 * which places the marker and wires the map listeners. Each GPS fix arrives in onCallBackLatLng
 * and is kept in latLng. The save button writes the branch using the receiver's latest coordinate,
 * and Atras returns to the calling screen carrying the navigation extras; user interaction with
 * the map calls stopGPS so that GPS stops moving the position.
 */
package net.dortalia.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.dortalia.android.enumeradores.formAction;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.EmpresasSucursales;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.TouchableWrapper;
import net.dortalia.android.interfaces.MyLatLng;
import net.dortalia.android.services.GpsReceiver;
import net.dortalia.android.services.GpsServices;

/**
 * Implements the touch-wrapper callback, the map-ready callback and the MyLatLng coordinate
 * callback, so the map fragment, the touch wrapper and GpsReceiver can all call back into this
 * activity.
 */
public class Mapa extends AppCompatActivity implements TouchableWrapper.UpdateMapAfterUserInterection, OnMapReadyCallback, MyLatLng {

    private static final String TAG = "Mapa";

    //region "Propiedades - Campos"
    Context context;
    Cuentas cuenta;

    final String idsession = "";
    final boolean tomarpedido = false;

    /**
     * Read from the "form" extra; when it is formAction.Crear, the cancel button is labelled
     * Omitir instead.
     */
    formAction form;

    /**
     * Fully qualified name of the activity Atras opens on leaving; when empty, Atras uses
     * ClientesPerfil.
     */
    String returnClass = "";

    LinearLayout layoutPerfil = null;
    LinearLayout layoutBotones = null;
    LinearLayout layoutMapaPrincipal = null;

    EmpresasSucursales empresaSucursal = null;
    Funciones f = null;
    EditText edtDireccion;

    /**
     * Position shown on the map, set either from the branch's stored coordinate in ControlesMapa
     * or from each GPS fix in onCallBackLatLng; the camera-move listener only acts once this is
     * non-null.
     */
    LatLng latLng;
    GoogleMap googleMap = null;

    GpsReceiver gpsReceiver;

    String filtro = "";
    /**
     * Navigation state received in the extras and written back unchanged by Atras, so the previous
     * screen can restore its page, filter and selection.
     */
    int paginaactual = 0, i = 0, showfiltro = 0;
    long idempresaSucursal = 0, idempresa = 0;
    /**
     * Set to true once the user pans the map, drags the marker or touches the map wrapper, and
     * reset to false by a long click.
     */
    boolean mapamovido = false, showvisitas = false;
    //endregion

    //region "Inicializar"
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        //Región "Crear el objeto funciones"
        context = this;
        f = new Funciones(this);

        //Si no hay sesión válida, regresamos a la pantalla inicial para que reinicie la sesión
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            startActivity(new Intent(context, Main.class));
            finish();
            // Activity still requires super.onCreate to be called, even when it finishes right
            // away after redirecting to the start screen.
            super.onCreate(savedInstanceState);
            return;
        }
        this.cuenta = f.Cuenta;
        //Endregión

        //Región "Crear el objeto ActionBar (barra superior con botón de acciones y botón Up)"
        f.ActionBar(R.string.AgregarUbicacionEntrega);

        super.onCreate(savedInstanceState);
        //Se muestra la vista después de inicializar el objeto Funciones
        setContentView(R.layout.mapa);

        //Se reciben los parámetros
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            i = extras.getInt("i");

            idempresa = extras.getLong("idempresa");
            idempresaSucursal = extras.getLong("idempresasucursal");
            paginaactual = extras.getInt("paginaactual");
            showvisitas = extras.getBoolean("showvisitas");
            showfiltro = extras.getInt("showfiltro");
            filtro = extras.getString("filtro");

            // Enum.valueOf throws when the "form" extra is absent or does not match a formAction
            // constant.
            form = formAction.valueOf(extras.getString("form"));
            returnClass = extras.getString("returnClass");
        }

        // Built with the branch id from the extras, which stays 0 when none was passed; its
        // Direccion, Latlong, Coordenada and idsucursal drive the form and the first marker
        // position.
        empresaSucursal = new EmpresasSucursales(context, f, idempresaSucursal);

        //Endregión

        //region "Controles Fijos"

        edtDireccion = new EditText(context);
        edtDireccion.setLayoutParams(f.params());

        edtDireccion.setPadding(20, 10, 10, 20);
        edtDireccion.setLines(3);
        edtDireccion.setTextColor(Color.BLACK);
        edtDireccion.setGravity(Gravity.TOP);
        edtDireccion.setVerticalScrollBarEnabled(true);
        edtDireccion.setHint(R.string.DireccionEntrega);
        edtDireccion.setTextAppearance(context, R.style.FontNormal);
        // This same field is later added to layoutPerfil and passed to every PosicionMapa call, so
        // the receiver can update the address text shown to the user.
        edtDireccion.setText(empresaSucursal.Direccion);

        edtDireccion.setBackgroundResource(R.drawable.background_edit_text);

        // The map loads asynchronously, so googleMap stays null until onMapReady runs;
        // ControlesMapa is called only from there for that reason.
        if (Funciones.isGooglePlayServicesAvailable(context)) {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMapa);
            if (fragment != null) {
                fragment.getMapAsync(this);
            }
        }

        layoutMapaPrincipal = findViewById(R.id.layoutMapaPrincipal);
        layoutPerfil = findViewById(R.id.layoutPerfil);
        layoutBotones = findViewById(R.id.layoutBotones);

        layoutPerfil.setPadding(10, 10, 10, 10);

        // Comparing width with height puts the map and the form side by side in landscape and
        // stacks them in portrait.
        if (f.getScreenWidth() > f.getScreenHeight()) {
            //Orientación Horizontal
            layoutMapaPrincipal.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            //Orientación Vertical
            layoutMapaPrincipal.setOrientation(LinearLayout.VERTICAL);
        }

        //region "Objeto GpsServices"
        GpsServices.Initialize(this, f);
        // The receiver listens for the app's UPDATE_GPS broadcast and passes each fix to
        // onCallBackLatLng through the MyLatLng interface.
        gpsReceiver = new GpsReceiver(context, f, this);
        registerReceiver(gpsReceiver, new IntentFilter("net.dortalia.android.UPDATE_GPS"));
        //endregion

        getDatosSucursal();
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //NOTA: Se guardan los parámetros del Intent en lugar del estado recibido
        if (getIntent() != null && getIntent().getExtras() != null) {
            super.onSaveInstanceState(getIntent().getExtras());
        }
    }
    /**
     * Registers the GPS receiver again on every resume and refreshes the selected account held by
     * f.
     */
    protected void onResume() {
        super.onResume();
        registerReceiver(gpsReceiver, new IntentFilter("net.dortalia.android.UPDATE_GPS"));

        this.f.getCuentaSeleccionada();
    }
    //endregion

    //region "ActionBar"
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuclientes, menu);

        if (!f.EsVacio("")) {
            //Region "menusearch"
            MenuItem itemsearch = menu.findItem(R.id.menusearch);
            if (itemsearch != null) {
                    itemsearch.setVisible(false);
            }
            //Endregion
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if (id == R.id.menuprincipal) {
            startActivity(new Intent(context, MenuPrincipal.class));
            finish();
        } else if (id == R.id.menusearch) {
            f.AlertSearchDialog(this, true, false, false, "",0, "", f.MonedaBase, 0, 0);
        } else if (id == R.id.menuayuda) {
            // The help page is looked up using the activity's class name relative to the app
            // package.
            final String url = "https://help.example/mobile/help.aspx?q=" + this.getLocalClassName();
            f.AlertWebViewDialog(url);
        } else if (id == R.id.menuacercade) {
            f.AcercaDeDialog(this);
        } else if (id == android.R.id.home) {
            // The Up button goes through Atras, so it returns to returnClass with the navigation
            // extras instead of relying on the parent activity.
            Atras();
        }

        return super.onOptionsItemSelected(item);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is routed through Atras for the same reason, before the default key
            // handling runs.
            Atras();
        }
        return super.onKeyDown(keyCode, event);
    }
    //endregion

    void Atras() {
        if (f.EsVacio(returnClass)) {
            returnClass = "net.dortalia.android.ClientesPerfil";
        }

        //Región "Ir a la clase anterior"
        try {
            Intent intent;
            // Class.forName throws when the name does not match a class; the catch below reports
            // the error through f.SendMail with the current account.
            Class<?> myclass = Class.forName(returnClass);
            intent = new Intent(this, myclass);
            Bundle b = new Bundle();
            if (getIntent() != null) {
                b.putAll(getIntent().getExtras()); //Pasamos Parámetros
            }
            // The incoming extras are copied first and then overwritten with the current values;
            // after a new branch is saved, idempresaSucursal holds its new id, so the caller
            // receives it instead of 0.
            b.putInt("i", i);

            b.putLong("idempresasucursal",idempresaSucursal);
            b.putLong("idempresa",idempresa);
            b.putInt("paginaactual",paginaactual);
            b.putBoolean("showvisitas", showvisitas);
            b.putInt("showfiltro", showfiltro);
            b.putString("filtro", filtro);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            f.SendMail(cuenta, e);
        }
        //Endregión
    }

    //region "Crear controles - Triggers"
    void ControlesMapa() {

        // Builds three 112 by 112 buttons (locate, map type and help), spaced 25 density units
        // apart; removeAllViews runs first so that a repeated call does not add duplicates.
        final ImageView imgUpdate = f.ControlImage(R.drawable.device_access_location_found);
        imgUpdate.setAdjustViewBounds(true);
        imgUpdate.setLayoutParams(f.params(112.0F, 112.0F));
        imgUpdate.setBackgroundResource(R.drawable.botones);

        ImageView btnSatelite = f.ControlImage(R.drawable.location_map);
        btnSatelite.setAdjustViewBounds(true);
        btnSatelite.setLayoutParams(f.params(112.0F, 112.0F));
        btnSatelite.setBackgroundResource(R.drawable.botones);

        ImageView btnAyuda = f.ControlImage(R.drawable.action_help);
        btnAyuda.setAdjustViewBounds(true);
        btnAyuda.setLayoutParams(f.params(112.0F, 112.0F));
        btnAyuda.setBackgroundResource(R.drawable.botones);

        layoutBotones.removeAllViews();

        layoutBotones.addView(imgUpdate, f.paramswrap(0, 0, f.getPixelDensity(25.0F), 0));
        layoutBotones.addView(btnSatelite, f.paramswrap(0, 0, f.getPixelDensity(25.0F), 0));
        layoutBotones.addView(btnAyuda, f.paramswrap(0, 0, 0, 0));

        // A stored coordinate counts only when it is non-empty and not "0.0,0.0", which is the
        // text the save handler writes when no GPS fix was available (LatLng(0, 0) becomes
        // "0.0,0.0"). In that case GPS is stopped and the marker is placed at the stored position.
        if (!f.EsVacio(empresaSucursal.Latlong) && !empresaSucursal.Latlong.equalsIgnoreCase("0.0,0.0")) {
            mapamovido = true;
            imgUpdate.setImageResource(R.drawable.device_access_location_searching);
            latLng = empresaSucursal.Coordenada;
            //La sucursal ya tiene coordenada guardada: se detiene el GPS y se usa esa posición
            stopGPS();
            gpsReceiver.PosicionMapa(latLng, googleMap, false, empresaSucursal, edtDireccion);
        } else {
            // With no usable stored coordinate, the boolean passed to PosicionMapa is true only
            // for a branch without an id, and latLng may still be null at this point.
            if (empresaSucursal.idsucursal > 0) {
                imgUpdate.setImageResource(R.drawable.device_access_location_found);
            } else {
                imgUpdate.setImageResource(R.drawable.device_access_location_searching);
            }
            gpsReceiver.PosicionMapa(latLng, googleMap, empresaSucursal.idsucursal == 0, empresaSucursal, edtDireccion);
        }

        // Centres on the known position at zoom 18 and then animates the zoom over 2000 ms.
        if (latLng != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(18), 2000, null);
        }

        // Returning false keeps the map's default marker behaviour, which centres the marker and
        // shows its info window with the title and snippet set here.
        googleMap.setOnMarkerClickListener(marker -> {
            marker.setTitle(getString(R.string.MapaPosicionActual));
            marker.setSnippet(getString(R.string.MapaMarcador));
            return false;
        });

        // Any camera move after a position is known is treated as the user moving the map, so GPS
        // updates stop.
        googleMap.setOnCameraMoveListener(()  -> {
            if (latLng != null) {
                Log.d(TAG, "onCameraMove: mapamovido: " + mapamovido + " latLong: " + latLng);
                mapamovido = true;
                stopGPS();
            }
        });

        // The lambda parameter shadows the latLng field, so the pressed point goes straight to
        // PosicionMapa and the field is not updated; GPS is stopped after the marker has been
        // placed.
        googleMap.setOnMapLongClickListener(latLng -> {
            Log.d(TAG, "onMapLongClick: Se ha hecho clic en el mapa");
            mapamovido = false;

            imgUpdate.setImageResource(R.drawable.device_access_location_searching);
            gpsReceiver.PosicionMapa(latLng, googleMap, true, empresaSucursal, edtDireccion);
            stopGPS();
        });

        // Dragging stops GPS as soon as it starts, and only the position where the marker is
        // dropped is sent to PosicionMapa.
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(@NonNull Marker marker) {
                Log.d(TAG, "onMarkerDragStart: Se ha movido la marca");
                mapamovido = true;
                stopGPS();
            }

            @Override
            public void onMarkerDragEnd(@NonNull Marker marker) {
                Log.d(TAG, "onMarkerDragEnd: Se ha soltado la marca");

                imgUpdate.setImageResource(R.drawable.device_access_location_searching);
                gpsReceiver.PosicionMapa(marker.getPosition(), googleMap, true, empresaSucursal, edtDireccion);
            }

            @Override
            public void onMarkerDrag(@NonNull Marker marker) {
                Log.d(TAG, "onMarkerDrag: Se tiene agarrada la marca");
            }
        });

        // Restarts GPS and registers the receiver again. If the receiver already has a fix, the
        // camera moves there at zoom 16 and PosicionMapa receives null so it uses its own
        // coordinate; otherwise a "calculating location" toast is shown.
        imgUpdate.setOnClickListener(v -> {
            imgUpdate.setImageResource(R.drawable.device_access_location_found);
            GpsServices.Initialize(this, f);
            registerReceiver(gpsReceiver, new IntentFilter("net.dortalia.android.UPDATE_GPS"));

            if (gpsReceiver.getLatLng() != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gpsReceiver.getLatLng(), 16));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
                gpsReceiver.PosicionMapa(null, googleMap, true, empresaSucursal, edtDireccion);
            } else {
                f.MensajeCorto(context, R.string.MapaCalculandoUbicacion);
            }
        });

        btnSatelite.setOnClickListener(v -> f.ShowMapaSatelite(googleMap));

        btnAyuda.setOnClickListener(view1 -> f.AlertDialogHtml("Ayuda", getString(R.string.MapaHelp)));
    }
    //endregion

    //region "Funciones"

    void getDatosSucursal() {
        // Clears the profile layout before building it again; the name is limited to 45 characters
        // and the contact to 255.
        layoutPerfil.removeAllViews();

        final EditText text = f.ControlEdit(empresaSucursal.Nombre, R.string.NombreSucursal,
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, f.params());
        text.setFilters(f.MaxCaracter(45));
        final String nombre = empresaSucursal.Nombre;
        text.setHint(R.string.NombreSucursal);
        text.setText(nombre);

        layoutPerfil.addView(text, f.params(10, 20, 10, 0));

        // The address field was already built in onCreate and is reused here, not created again.
        layoutPerfil.addView(edtDireccion, f.params(10, 20, 10, 0));

        final EditText textContacto = f.ControlEdit(empresaSucursal.Contacto, R.string.PersonaContacto, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, f.params());
        textContacto.setFilters(f.MaxCaracter(255));
        final String contacto = empresaSucursal.Contacto;
        textContacto.setHint(R.string.PersonaContacto);
        textContacto.setText(contacto);

        layoutPerfil.addView(textContacto, f.params(10, 20, 10, 0));

        final EditText textObservaciones = new EditText(context);
        final String observaciones = empresaSucursal.Observaciones;

        textObservaciones.setLayoutParams(f.params());

        textObservaciones.setHint(R.string.Observaciones);
        textObservaciones.setLines(5);
        textObservaciones.setPadding(20, 10, 10, 20);
        textObservaciones.setTextColor(Color.BLACK);
        textObservaciones.setGravity(Gravity.TOP);
        textObservaciones.setVerticalScrollBarEnabled(true);
        textObservaciones.setText(observaciones);
        textObservaciones.setTextAppearance(context, R.style.FontNormal);

        textObservaciones.setBackgroundResource(R.drawable.background_edit_text);

        layoutPerfil.addView(textObservaciones, f.params(10, 20, 10, 0));

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(f.params(0, 0, 0, 0));
        layout.setGravity(Gravity.END);

        final Button button = f.ControlButton(getString(R.string.Guardar), R.attr.BotonDefault);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablesWithIntrinsicBounds(
                ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_save_white, null),
                null, null, null);
        // Saving requires a non-empty address. The coordinate comes from the receiver's latest
        // fix, or (0, 0) when there is none, and is stored as "lat,lng" text; the camera zoom is
        // truncated to an int, so 17.6 is stored as 17.
        button.setOnClickListener(view -> {

            final String direccion = edtDireccion.getText().toString();
            if (!f.EsVacio(direccion)) {
                try {
                    LatLng coordenada = gpsReceiver.getLatLng();
                    if (coordenada == null) {
                        coordenada = new LatLng(0, 0);
                    }

                    // An id above 0 updates the existing branch; otherwise a new one is added
                    // under idempresa.
                    if (idempresaSucursal > 0) {
                        empresaSucursal.update(text.getText().toString(), direccion, textContacto.getText().toString(), coordenada.latitude + "," + coordenada.longitude, (int)googleMap.getCameraPosition().zoom, textObservaciones.getText().toString());
                    } else {
                        empresaSucursal.add(idempresa, text.getText().toString(), direccion, textContacto.getText().toString(), coordenada.latitude + "," + coordenada.longitude, (int)googleMap.getCameraPosition().zoom, textObservaciones.getText().toString() );
                    }
                    // Takes the id from the branch object so that Atras passes the id of a newly
                    // added branch back to the caller.
                    idempresaSucursal = empresaSucursal.idsucursal;

                    f.MensajeCorto(context, getString(R.string.Guardado));
                    Atras();
                } catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                    f.MensajeCorto(context, e.getMessage());
                }
            } else {
                f.AlertDialog(R.string.ErrorSucursalDireccion);
            }
        });

        final Button button1 = f.ControlButton(getString(R.string.Cancelar), R.attr.BotonCancel);
        // Omitir and Cancelar both leave through Atras without saving.
        if (form.equals(formAction.Crear)) {
            button1.setText(R.string.Omitir);
        }

        button1.setGravity(Gravity.CENTER);
        button1.setOnClickListener(view -> Atras());

        // Cancel is added before save, and the row's END gravity pushes both buttons to the
        // trailing edge, with save last.
        layout.addView(button1, f.paramswrap(0, 10, 0, 0));
        layout.addView(button, f.paramswrap(8, 10, 0, 0));

        layoutPerfil.addView(layout, f.params(0, 16, 0, 0));

    }

    //endregion

    @Override
    public void onUpdateMapAfterUserInterection() {
        // Called by the touch wrapper when the user interacts with the map; it only records that
        // the map was moved.
        mapamovido = true;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Any dialog still held by f is closed and released so it does not stay attached to the
        // destroyed activity.
        if (f != null && f.dialog != null) {
            f.dialog.cancel();
            f.dialog.dismiss();
            f.dialog = null;
        }

        stopGPS();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; the catch absorbs this, so
     * stopGPS can be called from several listeners and from onDestroy in any order.
     */
    private void stopGPS() {
        try {
            GpsServices.Stop(context);
            if (gpsReceiver != null) {
                unregisterReceiver(gpsReceiver);
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Stored before anything else, so that ControlesMapa and onCallBackLatLng can use the map
        // from now on.
        this.googleMap = googleMap;

        try {
            if (Funciones.isGooglePlayServicesAvailable(context)) {

                // The dialog appears only when neither fine nor coarse location is granted; the
                // Permitir button requests both with request code 0.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    f.AlertDialogGo(
                            "Permiso requerido",
                            context.getString(R.string.ErrorPermisosNecesarios),
                            R.string.Permitir,
                            0,
                            R.string.Cancelar,
                            (dialogInterface, i) -> {

                                ActivityCompat.requestPermissions(
                                        this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                        0);

                                dialogInterface.cancel();
                                dialogInterface.dismiss();
                            },
                            null,
                            (dialogInterface, i) -> {
                                dialogInterface.cancel();
                                dialogInterface.dismiss();
                            });

                    // Also adds a message and a button to the form; the button leaves through
                    // Atras.
                    final TextView labelPermisos = f.ControlLabel(R.string.ErrorPermisosUbicacion, Gravity.CENTER);

                    final Button button = new Button(context, null, R.attr.BotonCancel);
                    button.setLayoutParams(f.paramswrap());
                    button.setText(getString(R.string.VolverIntentarlo));
                    button.setGravity(Gravity.CENTER_VERTICAL);
                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.content_remove, 0, 0, 0);
                    button.setOnClickListener(v -> Atras());

                    layoutPerfil.addView(labelPermisos, f.params(10, 10, 10, 30));
                    layoutPerfil.addView(button, f.paramswrap(Gravity.CENTER));
                }

                // Map setup continues whether or not permission was granted; the built-in
                // my-location layer is turned off because the position comes from GpsReceiver.
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.setMyLocationEnabled(false);
                googleMap.setBuildingsEnabled(false);

                ControlesMapa();

                // The toast tells the user that a position is being computed while the first GPS
                // fix is still pending.
                f.MensajeCorto(context, R.string.MapaCalculandoUbicacion);
            } else {
                f.AlertDialog(R.string.ErrorMapaNoDisponible);
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.MensajeCorto(context, e.getMessage());
        }
    }

    @Override
    public void onCallBackLatLng(LatLng latlong, boolean stopReceiver) {
        // Fixes that arrive before the map is ready are not stored; after that, each fix replaces
        // latLng and moves the marker, with the boolean true only for a branch without an id.
        if (googleMap != null) {
            latLng = latlong;

            gpsReceiver.PosicionMapa(latLng, googleMap, empresaSucursal.idsucursal == 0, empresaSucursal, edtDireccion);
        }

        // The receiver asks to stop listening by passing stopReceiver as true, after which further
        // broadcasts are ignored until it is registered again.
        if (stopReceiver) {
            unregisterReceiver(gpsReceiver);
        }
    }
}
