/*
 * Builds the create-or-edit form for a client company and saves it. onCreateView inflates the
 * layout, resolves a Context, creates Funciones and an Empresas instance, and loads the record
 * whose "idempresa" argument it receives; a positive id puts the form in edit mode and fills the
 * fields, otherwise a RIF focus listener offers to open a client that already has that RIF. The
 * segment, zone, price-type and weekday spinners each store their chosen code in the spinner's
 * view tag, and the save handler reads those tags rather than the spinner positions. Save checks
 * the rules in a fixed order, alerts on the first failure, then calls Update or Add and opens the
 * contact screen; cancel returns to the profile screen.
 */
package net.dortalia.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.App;
import net.dortalia.android.ClientesPerfil;
import net.dortalia.android.FormClientesContact;
import net.dortalia.android.FormularioClientes;
import net.dortalia.android.R;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;

public class FormClientesFragment extends Fragment
{
    /**
     * Resolved once in onCreateView and captured by every listener and dialog callback below, so
     * it must be set before any of them runs.
     */
    private Context context;
    /**
     * Account taken from funciones; its id is the owner passed to Empresas.Add when a new client
     * is saved.
     */
    private Cuentas cuenta;
    /**
     * Holds the client being edited; its id decides between edit and add mode, both when the form
     * is filled and when it is saved.
     */
    private Empresas empresa;
    private Funciones funciones;

    private EditText edtFrecuenciaVisita;
    private TextInputEditText edtInputDireccionFiscal;
    private TextInputEditText edtInputEmail;
    private TextInputEditText edtInputNombre;
    private TextInputEditText edtInputRazon;
    private TextInputEditText edtInputRIF;
    private TextInputEditText edtInputTelefono1;
    private TextInputEditText edtInputTelefono2;
    private TextInputEditText edtInputTelefono3;
    private AppCompatSpinner spinnerFrecuenciaDiaSemana;
    private AppCompatSpinner spinnerSegmento;
    private AppCompatSpinner spinnerTipoCliente;
    private AppCompatSpinner spinnerZona;
    /**
     * Hidden together with the frequency controls when visit frequency is turned off.
     */
    public TextView subtituloFrecuenciaVisita;
    /**
     * Its text is rewritten each time a weekday is picked, with the day name in place of the {dia}
     * placeholder.
     */
    public TextView textViewFrecuenciaVisita;
    private AppCompatCheckBox checkboxContribuyente;

    /**
     * Wrappers for the text inputs; their helper text marks each field as required or optional.
     */
    TextInputLayout layoutRIF;
    TextInputLayout layoutRazon;
    TextInputLayout layoutNombre;
    TextInputLayout layoutTelefono1;
    TextInputLayout layoutTelefono2;
    TextInputLayout layoutTelefono3;
    TextInputLayout layoutDireccionFiscal;
    TextInputLayout layoutEmail;



    /**
     * Only defers to the superclass; all setup happens in onCreateView because it needs the
     * inflated view.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    /**
     * Wires the whole form and returns the inflated root view; every field, spinner tag and
     * listener is set here, so no other method depends on them being ready earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.form_clientes_fragment, parent, false);

        // Falls back from the host activity to the view's own context and then to the
        // application-wide context, so the later code always has some Context to use.
        if (this.getActivity() != null)
        {
            context = this.getActivity();
        }
        else
        {
            context = v.getContext();
        }

        if (context == null)
        {
            context = App.GlobalContext.get();
        }

        // Order matters: cuenta comes from funciones, and Empresas needs both, so they are built
        // in this sequence.
        funciones = new Funciones(context);
        cuenta = funciones.Cuenta;
        empresa = new Empresas(context, funciones, cuenta);

        final Button btnGuardar = v.findViewById(R.id.btnClienteGuardar);
        final Button btnCancelar = v.findViewById(R.id.btnClienteCancelar);
        TextView titulo = v.findViewById(R.id.txtClienteTitulo);

        // Each optional rule shows "Requerido" in red or "Opcional" in grey; these labels only
        // inform, and the same settings are enforced again in the save handler.
        layoutRIF = v.findViewById(R.id.layoutRIF);
        if (funciones.RequerirRif)
        {
            layoutRIF.setHelperText(context.getString(R.string.Requerido));
            layoutRIF.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorRojoDortaLia, null));
        }
        else
        {
            layoutRIF.setHelperText(context.getString(R.string.Opcional));
            layoutRIF.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorGris, null));
        }

        // The legal name is always marked required, matching the unconditional empty check on
        // save.
        layoutRazon = v.findViewById(R.id.layoutRazon);
        layoutRazon.setHelperText(context.getString(R.string.Requerido));
        layoutRazon.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorRojoDortaLia, null));

        // The commercial name is always optional and has no check on save.
        layoutNombre = v.findViewById(R.id.layoutNombre);
        layoutNombre.setHelperText(context.getString(R.string.Opcional));
        layoutNombre.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorGris, null));

        layoutTelefono1 = v.findViewById(R.id.layoutTelefono1);
        if (funciones.RequerirTelefono)
        {
            layoutTelefono1.setHelperText(context.getString(R.string.Requerido));
            layoutTelefono1.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorRojoDortaLia, null));
        }
        else
        {
            layoutTelefono1.setHelperText(context.getString(R.string.Opcional));
            layoutTelefono1.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorGris, null));
        }

        // The second and third phones are always optional; on save they are checked for format
        // only when something was typed.
        layoutTelefono2 = v.findViewById(R.id.layoutTelefono2);
        layoutTelefono2.setHelperText(context.getString(R.string.Opcional));
        layoutTelefono2.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorGris, null));

        layoutTelefono3 = v.findViewById(R.id.layoutTelefono3);
        layoutTelefono3.setHelperText(context.getString(R.string.Opcional));
        layoutTelefono3.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorGris, null));

        layoutDireccionFiscal = v.findViewById(R.id.layoutDireccionFiscal);
        if (funciones.RequerirDireccion)
        {
            layoutDireccionFiscal.setHelperText(context.getString(R.string.Requerido));
            layoutDireccionFiscal.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorRojoDortaLia, null));
        }
        else
        {
            layoutDireccionFiscal.setHelperText(context.getString(R.string.Opcional));
            layoutDireccionFiscal.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorGris, null));
        }

        layoutEmail = v.findViewById(R.id.layoutEmail);
        if (funciones.RequerirEmail)
        {
            layoutEmail.setHelperText(context.getString(R.string.Requerido));
            layoutEmail.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorRojoDortaLia, null));
        }
        else
        {
            layoutEmail.setHelperText(context.getString(R.string.Opcional));
            layoutEmail.setHelperTextColor(ResourcesCompat.getColorStateList(context.getResources(), R.color.colorGris, null));
        }


        edtInputDireccionFiscal = v.findViewById(R.id.edtInputDireccionFiscal);
        edtInputEmail = v.findViewById(R.id.edtInputEmail);
        // This input holds the commercial name, while edtInputRazon holds the legal name read from
        // getNombre.
        edtInputNombre = v.findViewById(R.id.edtLayoutName);
        edtInputRazon = v.findViewById(R.id.edtInputRazon);
        edtInputRIF = v.findViewById(R.id.edtInputRIF);
        edtInputTelefono1 = v.findViewById(R.id.edtLayoutTelefono);
        edtInputTelefono2 = v.findViewById(R.id.edtInputTelefono2);
        edtInputTelefono3 = v.findViewById(R.id.edtInputTelefono3);
        spinnerSegmento = v.findViewById(R.id.spinnerSegmento);
        spinnerZona = v.findViewById(R.id.spinnerZona);
        spinnerTipoCliente = v.findViewById(R.id.spinnerTipoCliente);
        LinearLayout layoutFrecuencia = v.findViewById(R.id.layoutFrecuencia);
        subtituloFrecuenciaVisita = v.findViewById(R.id.subtituloFrecuenciaVisita);
        spinnerFrecuenciaDiaSemana = v.findViewById(R.id.spinnerFrecuenciaDiaSemana);
        edtFrecuenciaVisita = v.findViewById(R.id.edtFrecuenciaVisita);
        textViewFrecuenciaVisita = v.findViewById(R.id.textViewFrecuenciaVisita);

        TextView errores = v.findViewById(R.id.txtClienteError);

        checkboxContribuyente = v.findViewById(R.id.checkboxContribuyente);

        // getLong returns 0 when the key is absent, so a missing id is passed to getDatos as 0.
        Bundle parametros = this.getArguments();

        if (parametros != null)
        {
            long id = parametros.getLong("idempresa");

            empresa.getDatos(id);
        }

        // A positive id means an existing client: the title and action bar switch to modify, and a
        // verification notice is shown.
        if (empresa.getIdEmpresa() > 0)
        {
            funciones.ActionBar(R.string.Modificar);
            titulo.setText(R.string.Modificar);
            errores.setText(context.getString(R.string.ErrorVerifiqueLosDatosCliente));
            errores.setVisibility(View.VISIBLE);

            edtInputDireccionFiscal.setText(empresa.getDireccion());
            edtInputEmail.setText(empresa.getEmail());
            edtInputNombre.setText(empresa.getComercial());
            edtInputRazon.setText(empresa.getNombre());
            edtInputRIF.setText(empresa.getRif());
            edtInputTelefono1.setText(empresa.getTelefono1());
            edtInputTelefono2.setText(empresa.getTelefono2());
            edtInputTelefono3.setText(empresa.getTelefono3());
            // The stored visit frequency is shown as plain digits, which the save handler parses
            // back with FixInt.
            edtFrecuenciaVisita.setText(String.valueOf(empresa.getFrecuencia()));
            checkboxContribuyente.setChecked(empresa.getEsContribuyente());
        }
        else
        {
            titulo.setText(R.string.AddCliente);

            // Only in add mode: the RIF lookup runs on every focus change, but a dialog appears
            // only when focus leaves the field and the RIF already belongs to a client.
            edtInputRIF.setOnFocusChangeListener((view, hasFocus) ->
            {
                if (edtInputRIF.getText() != null)
                {
                    Empresas.Existe existe = empresa.RifExiste(edtInputRIF.getText().toString());
                    if (hasFocus == false)
                    {
                        if (existe.Existe == true)
                        {
                            // Choosing update reopens FormularioClientes on the matching client's
                            // id and closes this activity, so the typed data is dropped; cancel
                            // just closes the dialog.
                            funciones.AlertDialogGo(getString(R.string.ErrorClienteExiste), getString(R.string.ErrorClienteExisteMensaje), R.string.Actualizar, 0, R.string.Cancelar,
                                    (dialogInterface, i) -> {
                                        dialogInterface.cancel();
                                        dialogInterface.dismiss();

                                        Bundle parametros1 = new Bundle();
                                        parametros1.putLong("idempresa", existe.IdEmpresa);
                                        Intent intent1 = new Intent(context, FormularioClientes.class);
                                        intent1.putExtras(parametros1);
                                        if (getActivity() != null)
                                        {
                                            getActivity().startActivity(intent1);
                                            getActivity().finish();
                                        }
                                    },
                                    null,
                                    (dialogInterface, i) -> {
                                        dialogInterface.cancel();
                                        dialogInterface.dismiss();
                                    });
                        }
                    }
                }
            });
        }

        // Segment entries are cast to String and split on "-", so each must be text whose code
        // comes before the first dash.
        List items = new BaseDatos(context, funciones, cuenta).ListadoSegmentos(true);

        ArrayAdapter<Object> aa = new ArrayAdapter<>(context, R.layout.simple_spinner_item_left, items);
        aa.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinnerSegmento.setAdapter(aa);

        spinnerSegmento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // For an entry such as "12 - Retail" the tag becomes "12", which the save handler
                // turns into the segment id.
                String objeto = (String) spinnerSegmento.getItemAtPosition(position);

                String[] codigo = objeto.split("-");

                spinnerSegmento.setTag(codigo[0].trim());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Preselects the client's segment by matching the whole display text from
        // getIdSegmentoNombre against each entry.
        if (empresa.getSegmento().getIdSegmento() > 0)
        {
            Object[] lista = items.toArray();
            int i = 0;
            for (Object f : lista)
            {
                if (f.equals(empresa.getSegmento().getIdSegmentoNombre()))
                {
                    break;
                }
                else
                {
                    i++;
                }
            }

            // With no match the loop ends with i equal to the list size, for example 3 entries
            // give i = 3, which falls back to the first entry.
            if (i >= items.size())
            {
                i = 0;
            }

            spinnerSegmento.setSelection(i);
        }

        // Zones use the same "code - name" layout and tag scheme as segments.
        List zonas = new BaseDatos(context, funciones, cuenta).ListadoZonas(true);

        ArrayAdapter<Object> zn = new ArrayAdapter<>(context, R.layout.simple_spinner_item_left, zonas);
        zn.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinnerZona.setAdapter(zn);

        spinnerZona.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String objeto = (String) spinnerZona.getItemAtPosition(position);

                String[] codigo = objeto.split("-");

                spinnerZona.setTag(codigo[0].trim());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Same search as for segments, matched against getIdZonaNombre, with the first entry as
        // the fallback.
        if (empresa.getZona().getIdZona() > 0)
        {
            Object[] lista = zonas.toArray();
            int i = 0;
            for (Object f : lista)
            {
                if (f.equals(empresa.getZona().getIdZonaNombre()))
                {
                    break;
                }
                else
                {
                    i++;
                }
            }

            if (i >= zonas.size())
            {
                i = 0;
            }

            spinnerZona.setSelection(i);
        }

        // A price-type choice is offered only when there is more than one type; with one or none
        // the default type is used.
        List<String> tipos = new BaseDatos(context, funciones, cuenta).getTipoCliente(false);

        if (tipos.size() > 1)
        {
            // A header with the upper-cased "TipoPrecio" label takes position 0, so real types
            // start at 1.
            List<Object> itemsTipo = new ArrayList<>();
            itemsTipo.add(context.getString(R.string.TipoPrecio).toUpperCase(Locale.ROOT));
            itemsTipo.addAll(tipos);

            ArrayAdapter<Object> ab = new ArrayAdapter<>(context, R.layout.simple_spinner_item_left, itemsTipo);
            ab.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinnerTipoCliente.setAdapter(ab);

            spinnerTipoCliente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    String objeto = (String) spinnerTipoCliente.getItemAtPosition(position);

                    String[] codigo = objeto.split("-");

                    // The tag is the text before the first dash, trimmed and lower-cased, e.g.
                    // "Mayor - 2" gives "mayor".
                    spinnerTipoCliente.setTag(codigo[0].trim().toLowerCase(Locale.ROOT));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            // Matches the client's type against each entry ignoring case; with no match i reaches
            // the list size and falls back to the header at 0.
            Object[] lista = itemsTipo.toArray();
            int i = 0;
            String perfil = empresa.getTipoCliente();
            for (Object f : lista)
            {
                if (f.toString().equalsIgnoreCase(perfil))
                {
                    break;
                }
                else
                {
                    i++;
                }
            }

            if (i >= itemsTipo.size())
            {
                i = 0;
            }

            spinnerTipoCliente.setSelection(i);
            // The type can be changed only for a new client, and only when price changes are
            // allowed.
            spinnerTipoCliente.setEnabled(((empresa.getEsNueva() || (empresa.getIdEmpresa() == 0)) && funciones.PermitirCambiarPrecio));
            if (funciones.PermitirCambiarPrecio)
            {
                spinnerTipoCliente.setVisibility(View.VISIBLE);
            }
            else
            {
                // With the spinner hidden, the tag is set here from the selected entry, or from the
                // client's own price type when the header is selected, so the save handler reads the
                // client's type without any user selection.
                String defecto = (i == 0) ? funciones.FixNullString(empresa.getTipoPrecio()) : (String) itemsTipo.get(i);
                String[] codigo = defecto.split("-");
                spinnerTipoCliente.setTag(codigo[0].trim().toLowerCase(Locale.ROOT));
                spinnerTipoCliente.setVisibility(View.GONE);
            }
        }
        else
        {
            // With at most one type the spinner stays hidden and the tag holds the default price
            // type, so the save handler always finds a tag.
            spinnerTipoCliente.setTag(funciones.TipoPrecioDefault);
            spinnerTipoCliente.setVisibility(View.GONE);
        }

        // When visit frequency is on, the weekday spinner drives both the helper text and the
        // saved day.
        if (funciones.FrecuenciaVisitaActivada)
        {
            String[] dias = this.getResources().getStringArray(R.array.diasSemana);

            ArrayAdapter<String> ac = new ArrayAdapter<>(context, R.layout.simple_spinner_item_left, dias);
            ac.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinnerFrecuenciaDiaSemana.setAdapter(ac);

            spinnerFrecuenciaDiaSemana.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    String dia = (String) spinnerFrecuenciaDiaSemana.getItemAtPosition(position);
                    textViewFrecuenciaVisita.setText(context.getString(R.string.CadaCuantasVeces).replace("{dia}", dia));
                    // The first entry of the list has no weekday, so the stored day is shifted by one
                    spinnerFrecuenciaDiaSemana.setTag(position - 1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            // A stored day d maps to position d + 1, so a stored -1 selects the first entry; a
            // result of -1 also falls back to position 0.
            int i = empresa.getDiaSemana()+1;
            if (i == -1)
            {
                i = 0;
            }

            spinnerFrecuenciaDiaSemana.setSelection(i);
        }
        else
        {
            // With frequency off the weekday tag is never set, so the save handler keeps its
            // defaults of day -1 and frequency 0.
            subtituloFrecuenciaVisita.setVisibility(View.GONE);
            layoutFrecuencia.setVisibility(View.GONE);
            spinnerFrecuenciaDiaSemana.setVisibility(View.GONE);
            edtFrecuenciaVisita.setVisibility(View.GONE);
        }


        // Reads every input, then checks the rules top to bottom; the first failing rule shows its
        // alert and nothing is saved.
        btnGuardar.setOnClickListener(view ->
        {
            String rif = String.valueOf(edtInputRIF.getText());
            String Nombre = String.valueOf(edtInputRazon.getText());
            String Comercial = String.valueOf(edtInputNombre.getText());
            // The three phones are joined with "/", e.g. "555", "" and "777" give "555//777", and
            // the joined string is saved as the single phone value.
            String Telefono1 = String.valueOf(edtInputTelefono1.getText()).trim() + "/" + String.valueOf(edtInputTelefono2.getText()).trim() + "/" + String.valueOf(edtInputTelefono3.getText()).trim();
            String Direccion = String.valueOf(edtInputDireccionFiscal.getText());
            String Email = String.valueOf(edtInputEmail.getText());

            boolean esContribuyente = checkboxContribuyente.isChecked();
            // The zone and segment tags are turned into ints; a result of 0 is rejected below only
            // when that field is required.
            int Zona = funciones.FixInt(spinnerZona.getTag().toString());
            int Segmento = funciones.FixInt(spinnerSegmento.getTag().toString());
            // The price-type tag is lower-cased again so that the value saved is lower case in
            // every path that set it.
            String TipoCliente = spinnerTipoCliente.getTag().toString().toLowerCase(Locale.ROOT);
            int DiaSemana = -1;
            int Frecuencia = 0;
            // The frequency is read only when a weekday tag exists, which happens only when the
            // frequency controls were set up.
            if (spinnerFrecuenciaDiaSemana.getTag() != null)
            {
                DiaSemana = funciones.FixInt(spinnerFrecuenciaDiaSemana.getTag().toString());
                Frecuencia = funciones.FixInt(edtFrecuenciaVisita.getText().toString());
            }

            if ((funciones.RequerirRif && funciones.EsVacio(rif)))
            {
                funciones.AlertDialog(R.string.ErrorFormularioClienteRif);
            }
            else if (funciones.EsVacio(Nombre))
            {
                funciones.AlertDialog(R.string.ErrorFormularioClienteRazonSocial);
            }
            else if ((funciones.EsVacio(Telefono1.replace("/", "")) && funciones.RequerirTelefono))
            {
                funciones.AlertDialog(R.string.ErrorFormularioClienteTelefono);
            }
            else if (funciones.EsVacio(Direccion) && funciones.RequerirDireccion)
            {
                funciones.AlertDialog(R.string.ErrorFormularioClienteDireccionFiscal);
            }
            else if ((funciones.EsVacio(edtInputTelefono1) || funciones.NoEsNumeroTelefono(edtInputTelefono1)) && funciones.RequerirTelefono)
            {
                funciones.AlertDialog(R.string.ErrorFormularioClienteTelefono1);
            }
            else if ((!funciones.EsVacio(edtInputTelefono2) && funciones.NoEsNumeroTelefono(edtInputTelefono2)))
            {
                funciones.AlertDialog(R.string.ErrorFormularioClienteTelefono2);
            }
            else if ((!funciones.EsVacio(edtInputTelefono3) && funciones.NoEsNumeroTelefono(edtInputTelefono3)))
            {
                funciones.AlertDialog(R.string.ErrorFormularioClienteTelefono3);
            }
            else if (Zona == 0 && funciones.RequerirZona)
            {
                funciones.AlertDialog(R.string.ErrorZonaRequerido);
            }
            else if (Segmento == 0 && funciones.RequerirSegmento)
            {
                funciones.AlertDialog(R.string.ErrorSegmentoRequerido);
            }
            else if (funciones.EsVacio(Email) && funciones.RequerirEmail)
            {
                funciones.AlertDialog(R.string.ErrorFormularioClienteEmailVacio);
            }
            else if (funciones.NoEsEmail(Email) && funciones.RequerirEmail)
            {
                funciones.AlertDialog(R.string.ErrorFormularioNoEsCorreo);
            }
            else
            {
                try
                {
                    // Existing clients are updated in place; new ones are added under the current
                    // account. Both calls pass empty strings in the same two slots.
                    if (empresa.getIdEmpresa() > 0)
                    {
                        empresa.Update(empresa.getIdEmpresa(), rif, Nombre, Comercial, Telefono1, Direccion, "", Email, "",esContribuyente, Zona, Segmento, TipoCliente, DiaSemana, Frecuencia);

                    }
                    else
                    {
                        empresa.Add(cuenta.getIdCuenta(), rif, Nombre, Comercial, Telefono1, Direccion, "", Email, "", esContribuyente, Zona, Segmento, TipoCliente, DiaSemana, Frecuencia);
                    }

                    // After saving, the contact screen opens on the id that empresa holds once
                    // Update or Add has returned, and this activity is closed.
                    Intent intent = new Intent(context, FormClientesContact.class);
                    Bundle parametros1 = new Bundle();
                    parametros1.putLong("idempresa", empresa.getIdEmpresa());
                    intent.putExtras(parametros1);
                    if (getActivity() != null)
                    {
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                }
                catch (Exception ex)
                {
                    funciones.AlertDialog(ex.getMessage());
                }
            }
        });

        // Cancel opens the client profile on the id empresa currently holds, saving nothing, and
        // closes this activity.
        btnCancelar.setOnClickListener(view ->
        {
            Intent intent = new Intent(context, ClientesPerfil.class);
            Bundle parametros1 = new Bundle();
            parametros1.putLong("idempresa", empresa.getIdEmpresa());
            intent.putExtras(parametros1);
            if (getActivity() != null)
            {
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });

        return v;
    }
}
