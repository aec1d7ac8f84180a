/*
 * Builds one of two screens in code inside layoutGeneral, chosen from the launching values. A
 * positive motivo gives a visit-reason form. A show of "monedas" gives a currency picker grid, but
 * only when f reports multiple currencies that are not disabled; otherwise the layout stays empty.
 * The visit form saves through ControlVisita.Add, then updates the location through Locations.set.
 * For the routine reason it can also open the system calendar to schedule a follow-up visit. The
 * Back key, home, Cancel and Save all leave through Atras, which reopens Clientes with the
 * session, company, page and index values this activity holds.
 */
package net.dortalia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.dortalia.android.adapters.AdapterMonedas;
import net.dortalia.android.funciones.ControlVisita;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Locations;
import net.dortalia.android.funciones.Monedas;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class General extends AppCompatActivity {

    Context context;
    Cuentas cuenta;
    /**
     * checkBox and editTextDias are created only when showCalendar is set, so every read of them
     * in the Save handler sits behind a showCalendar check.
     */
    CheckBox checkBox					= null;
    EditText editTextDias				= null;
    Funciones f;
    LinearLayout layoutGeneral			= null;

    /**
     * Drawable shown beside the reason title. It stays 0, which means no icon, when MotivoVisita
     * matches none of its reasons.
     */
    int img								= 0;
    /**
     * String resource id of the visit reason. It is used as the title text, as the action bar
     * title and as the reason passed to ControlVisita.Add and Locations.set.
     */
    int motivo							= 0;

    String idsession					= "";
    String show							= "";

    long idempresa						= 0;
    /**
     * crearpedido and tomarpedido are only forwarded to AdapterMonedas and the search dialog.
     * visitaRutina makes the observation optional. Only visitaRutina has an initializer, though
     * all three start false as fields.
     */
    boolean crearpedido, tomarpedido, visitaRutina						= false;
    /**
     * Set only for the routine reason; it adds the follow-up checkbox and the days field and
     * enables scheduling on Save.
     */
    boolean showCalendar				= false;

    int paginaactual					= 0;
    /**
     * Carried unchanged to Clientes by Atras and kept across state saves. When read from intent
     * extras, a 0 becomes 1.
     */
    int i								= 0;

    final static String TAG 			= "GENERAL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Validando actividad
        context 	= this;
        f       	= new Funciones(this);
        // With no app id or selected account the user is sent to Main. super.onCreate is still
        // called before returning, because an activity must call it.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            startActivity( new Intent(context, Main.class) );
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        cuenta  	= f.Cuenta;
        // Generic title, replaced below by the reason or by the currency title when one of those
        // screens is built.
        f.ActionBar(R.string.MotivoVisita);

        super.onCreate( savedInstanceState );
        setContentView( R.layout.general );

        layoutGeneral 			= findViewById(R.id.layoutGeneral);

        Bundle extras 			= getIntent().getExtras();
        // Intent extras take priority, and saved state is read only when the intent has none.
        // Missing keys read as 0, false or null. For example, an intent without "i" gives 0, which
        // is then raised to 1.
        if(extras != null) {
            idempresa			= extras.getLong("idempresa");
            motivo				= extras.getInt("motivo");
            idsession			= extras.getString("idsession");
            tomarpedido			= extras.getBoolean("tomarpedido");
            paginaactual		= extras.getInt("paginaactual");
            show				= extras.getString("show");
            crearpedido			= extras.getBoolean("crearpedido");
            i					= extras.getInt("i");
            if (i == 0) i = 1;
        }
        else if(savedInstanceState != null){
            idempresa			= savedInstanceState.getLong("idempresa");
            motivo				= savedInstanceState.getInt("motivo");
            idsession			= savedInstanceState.getString("idsession");
            tomarpedido			= savedInstanceState.getBoolean("tomarpedido");
            crearpedido			= savedInstanceState.getBoolean("crearpedido");
            paginaactual		= savedInstanceState.getInt("paginaactual");
            show				= savedInstanceState.getString("show");
            i					= savedInstanceState.getInt("i");
        }

        // The currency grid is considered only when no reason id was passed.
        if(motivo>0) {
            layoutGeneral.addView(MotivoVisita());
            f.ActionBar(motivo);
        }
        else {
            if("monedas".equals(show)){
                if(f.EsMultiple && !f.EsMultipleDisabled){
                    layoutGeneral.addView(Monedas());
                    f.ActionBar(R.string.SeleccionarMoneda);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(f!=null){
            if(f.dialog!=null){
                f.dialog.cancel();
                f.dialog.dismiss();
                f.dialog = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the values that onCreate's saved-state branch reads back, so they survive
        // recreation when there are no intent extras.
        super.onSaveInstanceState(outState);
        outState.putLong   ("idempresa", idempresa);
        outState.putString ("idsession", idsession);
        outState.putBoolean("tomarpedido", tomarpedido);
        outState.putBoolean("crearpedido", crearpedido);
        outState.putInt    ("paginaactual", paginaactual);
        outState.putString ("show", show);
        outState.putInt    ("i", i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate( R.menu.menuclientes, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onResume() {
        super.onResume();
        f.getCuentaSeleccionada();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Atras();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int opcion = item.getItemId();
        switch (opcion) {
            case R.id.menuprincipal:
                startActivity( new Intent( context, MenuPrincipal.class ) );
                finish();
                break;
            case R.id.menusearch:
                // Unlike the customer profile screen, the search here carries the current session,
                // company and tomarpedido flag.
                f.AlertSearchDialog(this, true, true, tomarpedido, idsession, idempresa, "", f.MonedaBase, 0.0, 0L);
                break;
            case R.id.menuayuda:
                // With a reason shown, help opens a web page named after this class. Otherwise it
                // starts a guided tour anchored on the cardMoneda view.
                if(motivo > 0){
                    String url = "https://www.appsupport.example/mobile/help.aspx?q=" + getLocalClassName();
                    f.AlertWebViewDialog(url);
                }else
                    ShowCaseHelpView.Moneda( this, new ViewTarget(R.id.cardMoneda, this) );
                break;
            case R.id.menuacercade:
                f.AcercaDeDialog(this);
                break;
            case android.R.id.home:
                Atras();
                break;
        }
        return false;
    }

    /**
     * Builds a vertical block: a title, the company name from Empresas, a blank label as spacer,
     * and a GridView with as many columns as fit the width. The grid is filled by AdapterMonedas
     * from Monedas(f).getLista(), together with the company, session and order flags.
     */
    LinearLayout Monedas() {
        //Multimonedas
        LinearLayout layoutParams = new LinearLayout(context);
        layoutParams.setOrientation( LinearLayout.VERTICAL );
        layoutParams.setLayoutParams( f.params_margin(8f) );

        layoutParams.addView( f.ControlLabel( context.getString(R.string.SeleccionarMoneda), Gravity.START, R.attr.Titulo, 0,0 ) );

        Empresas objE		= new Empresas(context, f, cuenta, idempresa);
        layoutParams.addView( f.ControlLabel( objE.getNombre(), Gravity.START, R.attr.SubTitulo, 0, 0 ), f.params() );

        layoutParams.addView( f.ControlLabel(""), f.params() );

        List<Monedas> lista = new Monedas(f).getLista();

        GridView gridLayoutMoneda = new GridView(context);
        gridLayoutMoneda.setId(R.id.gridLayoutMoneda);
        gridLayoutMoneda.setLayoutParams( f.params_margin(0f) );
        gridLayoutMoneda.setNumColumns( GridView.AUTO_FIT );
        gridLayoutMoneda.setFastScrollEnabled(true);
        gridLayoutMoneda.setGravity( Gravity.CENTER );
        AdapterMonedas adapterMoneda = new AdapterMonedas(this, f, idempresa, idsession, crearpedido, tomarpedido, lista);
        gridLayoutMoneda.setAdapter(adapterMoneda);

        layoutParams.addView(gridLayoutMoneda, f.params_margin(0f));
        return layoutParams;
    }

    /**
     * Builds the reason form inside a ScrollView. It holds the reason title with its icon, the
     * company name, the current date, an observation box and, for the routine reason, a follow-up
     * checkbox with a days field, then Cancel and Save buttons. The Save handler reads the fields
     * at click time.
     */
    ScrollView MotivoVisita(){
        LinearLayout.LayoutParams f_description = new LinearLayout.LayoutParams(   LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        f_description.setMargins(0, 10, 0, 15);

        Empresas objE 		= new Empresas(context, f, cuenta, idempresa);

        ScrollView scroll   = new ScrollView(context);
        scroll.setLayoutParams( f.params_margin(8f) );

        LinearLayout layout	= new LinearLayout(context);
        layout.setOrientation( LinearLayout.VERTICAL );

        // Each known reason gets its own icon. Only the routine reason also turns on the calendar
        // controls and makes the observation optional.
        if(motivo == R.string.MotivoCobranza) img 			= R.drawable.ic_charge_64;
        else if(motivo == R.string.MotivoDevolucion) img 	= R.drawable.ic_return_64;
        else if(motivo == R.string.MotivoQuejasyReclamos) img = R.drawable.ic_bad_review_64;
        else if(motivo == R.string.MotivoRutina) {
            img 			= R.drawable.ic_visit_64;
            showCalendar	= true;
            visitaRutina	= true;
        }

        TextView textMotivo = new TextView(context, null, R.attr.Titulo);
        textMotivo.setText( getString( motivo ) );
        textMotivo.setGravity( Gravity.CENTER_VERTICAL );
        textMotivo.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0);

        TextView lblFecha 	= f.ControlLabel(getString(R.string.Fecha)+": " + f.FechaHoraHoy(), GravityCompat.START );
        lblFecha.setTag( f.FechaHoraDB() );

        layout.addView( textMotivo, f_description );

        TextView textCliente = new TextView(context, null, R.attr.Titulo);
        textCliente.setText( objE.getNombre() );
        layout.addView( textCliente );

        layout.addView(lblFecha, f_description);
        // For the routine reason the label marks the observation as optional, matching the check
        // done on Save.
        layout.addView( f.ControlLabel( getString(R.string.Observacion) + (visitaRutina?" ("+getString(R.string.Opcional)+")":""), GravityCompat.START), f_description );

        LinearLayout.LayoutParams f_observacion = f.params(1f);
        f_observacion.width	= LinearLayout.LayoutParams.MATCH_PARENT;
        f_observacion.height = f.getPixelDensity(350f);

        final EditText observacion  = new EditText(context);
        observacion.setLayoutParams( f_observacion );
        observacion.setTextAppearance(context, R.style.FontNormal);
        observacion.setLines(5);
        observacion.setPadding(20, 10, 10, 20);
        observacion.setTextColor(Color.BLACK);
        observacion.setGravity(Gravity.TOP );
        observacion.setVerticalScrollBarEnabled(true);
        observacion.setBackgroundResource(R.drawable.background_edit_text);

        layout.addView(observacion, f_description);

        //calendar
        if(showCalendar){
            checkBox = new CheckBox(context);
            checkBox.setText( R.string.ProgramarVisita );
            layout.addView( checkBox, f_description );
            // editTextDias is assigned a few lines below, and this listener runs only on user taps
            // after the form is built. Ticking the box enables the days field and moves focus to
            // it; unticking disables it.
            checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                editTextDias.setEnabled( b );
                editTextDias.requestFocus();
            });

            editTextDias 	= new EditText(context);
            editTextDias.setTextAppearance(context, R.style.FontNormal);
            editTextDias.setLines(1);
            editTextDias.setTextColor(Color.BLACK);
            editTextDias.setFocusable(true);
            editTextDias.setPadding(20, 10, 10, 20);
            editTextDias.setBackgroundResource(R.drawable.background_edit_text);
            editTextDias.setSingleLine();
            editTextDias.setHint(R.string.Dias);
            editTextDias.setInputType(InputType.TYPE_CLASS_NUMBER);
            editTextDias.setEnabled(false);
            // Gaining focus on the days field ticks the checkbox, so the box and the field stay in
            // step.
            editTextDias.setOnFocusChangeListener((view, b) -> {
                if(b && !checkBox.isChecked()) {
                    checkBox.setChecked( true );
                }
            });

            LinearLayout layoutDays     = new LinearLayout(context);
            layoutDays.setLayoutParams( f.params(-1f,-2f) );
            layoutDays.setOrientation( LinearLayout.HORIZONTAL );
            layoutDays.addView( f.ControlLabel(R.string.NuevaVisita) );
            layoutDays.addView( editTextDias );
            layoutDays.addView( f.ControlLabel(R.string.Dias) );

            layout.addView( layoutDays, f_description );
        }

        LinearLayout layoutButtons  = new LinearLayout(context);
        layoutButtons.setLayoutParams( f.params(-1, -2, 3f) );
        layoutButtons.setOrientation( LinearLayout.HORIZONTAL );

        Button btnMotivo = f.ControlButton(getString(R.string.Guardar), R.style.Boton_Default);
        btnMotivo.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();

            String observaciones = observacion.getText().toString();
            // Every reason except routine needs an observation, so an empty one shows an error and
            // nothing is saved.
            if(!visitaRutina && f.EsVacio(observaciones))
                f.AlertDialog( context.getString(R.string.ErrorObservacion) );
            else {
                if (showCalendar) {
                    if (checkBox.isChecked()) {
                        //Obteniendo calendario
                        int days = f.FixInt(editTextDias.getText().toString());
                        calendar.setTime(new Date());
                        calendar.add(Calendar.DATE, days); //de acuerdo a la semana
                        // Example: if today plus days lands on a Saturday, dias is 2 and the date
                        // moves to Monday; a Sunday moves by 1. Weekdays are left unchanged.
                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

                        // Si cae en fin de semana, se mueve al lunes
                        int dias = 0;
                        if (dayOfWeek == Calendar.SUNDAY) {
                            dias = 1;
                        } else if (dayOfWeek == Calendar.SATURDAY) {
                            dias = 2;
                        }

                        calendar.add(Calendar.DATE, dias); //de acuerdo a la semana
                        // The follow-up date text is appended to the observation, so it is saved
                        // as part of the visit record.
                        observaciones += " Cita programada para: " + calendar.getTime();
                    }
                }

                // This check comes after the date is computed but before saving. A days value that
                // is not an integer shows an error and returns without recording the visit.
                if (showCalendar && checkBox.isChecked() && !f.EsNumeroEntero(editTextDias.getText().toString())) {
                    f.AlertDialog(R.string.ErrorNumero);
                    return;
                }

                //Grabando
                ControlVisita.Add(context, f, cuenta, motivo, idempresa, observaciones);

                //Actualizando ubicacion
                Locations.set(this, f, idempresa, getString(motivo) + " " + getString(R.string.FormularioClienteCodigo) + ": " + objE.getCodigoEmpresa());

                // With a follow-up ticked, Atras first starts Clientes and finishes this activity.
                // The calendar insert screen is then started on top of it, prefilled with the
                // company name, phone, address and email, an alarm and busy status. Begin and end
                // are the same moment.
                if (showCalendar) {
                    if(checkBox.isChecked()) {
                        //Mandar a programar en Calendario de Android
                        if (!f.EsNumeroEntero(editTextDias.getText().toString()))
                            f.AlertDialog(R.string.ErrorNumero);
                        else {
                            Log.d(TAG, "MotivoVisita: " + calendar.getTime());
                            Calendar beginTime = null;
                            Calendar endTime = null;
                            try {
                                beginTime = Calendar.getInstance();
                                beginTime.setTime(calendar.getTime());
                                endTime = Calendar.getInstance();
                                endTime.setTime(calendar.getTime());

                                Atras();

                                Intent intent = new Intent(Intent.ACTION_INSERT)
                                        .setData(CalendarContract.Events.CONTENT_URI)
                                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                                        .putExtra(CalendarContract.Events.TITLE, getString(R.string.Visitar) + ": " + objE.getNombre() )
                                        .putExtra(CalendarContract.Events.DESCRIPTION, objE.getTelefono1())
                                        .putExtra(CalendarContract.Events.HAS_ALARM, 1)
                                        .putExtra(CalendarContract.Events.EVENT_LOCATION, objE.getDireccion())
                                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                                        .putExtra(Intent.EXTRA_EMAIL, objE.getEmail());

                                startActivity(intent);
                            } catch (Exception ex) {
                                f.SendMail(cuenta, ex);
                                Log.getStackTraceString(ex);
                            }
                        }
                    }else{
                        // Routine visit with no follow-up: shows a short saved message naming the
                        // reason, then leaves through Atras.
                        f.MensajeCorto( context, getString(motivo) + "\n" + getString(R.string.Guardado) );
                        Atras();
                    }
                }else {
                    //Return
                    f.MensajeCorto( context, getString(motivo) + "\n" + getString(R.string.Guardado) );
                    Atras();
                }

            }

        });

        Button btnCancelar  = f.ControlButton(getString(R.string.Cancelar), R.style.Boton_Cancel);
        btnCancelar.setOnClickListener(v -> Atras());

        // Cancel, an empty spacer view and Save share the row with a weight of 1 each, so each
        // takes a third of the width.
        layoutButtons.addView(btnCancelar, f.params(1f) );
        layoutButtons.addView(new View(context), f.params(1f));
        layoutButtons.addView(btnMotivo, f.params(1f));

        layout.addView( layoutButtons );

        scroll.addView(layout);

        return scroll;
    }

    /**
     * Reopens Clientes with the session, company, page and i values as held here, and with
     * acciontomarpedido always true. finish() keeps this form from being left on the back stack.
     */
    void Atras(){
        Intent intent = new Intent(this, Clientes.class);

        Bundle bundle   = new Bundle();
        bundle.putString("idsession", idsession);
        bundle.putLong("idempresa", idempresa);
        bundle.putInt("paginaactual", paginaactual);
        bundle.putInt("i", i);
        bundle.putBoolean("acciontomarpedido", true);
        intent.putExtras(bundle);

        startActivity(intent);
        finish();
    }

}
