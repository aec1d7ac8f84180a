/*
 * Runs a registration form: onCreate wires the views and listeners, and onPostCreate fills both
 * spinners from array resources and starts a background request whose "Country" value
 * HandlerCountry uses to preselect the country spinner. The register button validates the fields
 * in a fixed order and then sends them as a GET query on a background thread. The raw response is
 * passed to HandlerDialog on the main thread, which dismisses the progress dialog and either shows
 * the server's message or adds an account through Cuentas and starts a sync. The field `code` is
 * shared between the country spinner listener, which sets it, and the request builder, which
 * prefixes the phone number with it.
 */
package net.dortalia.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;

import org.json.JSONException;
import org.json.JSONObject;

public class FormDemo extends AppCompatActivity {

	private Context context;
	private HandlerCountry handler;
	private Funciones f;
	/**
	 * Dial prefix taken from the chosen country entry; it stays empty until an entry containing
	 * exactly one "+" is selected.
	 */
	private String code = "";

	private TextInputEditText edtCargo;
	private TextInputEditText edtEmpresa;
	private TextInputEditText edtEmail;
	private TextInputEditText edtPassword;
	private TextInputEditText edtName;
	private TextInputEditText edtTelefono;
	private AppCompatSpinner spinnerSexo;
	private AppCompatSpinner spinnerPais;
	private CheckBox chkAceptoCondiciones;
	private CheckBox chkAceptoPoliticas;
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	private Button btnRegistrar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = this;

		f = new Funciones(this);
		f.ActionBar(R.string.Registrate);


		setContentView(R.layout.form_demo);

		edtCargo = findViewById(R.id.edtCargo);
		edtEmpresa = findViewById(R.id.edtEmpresa);
		edtEmail = findViewById(R.id.edtEmail);
		edtPassword = findViewById(R.id.edtPass);
		edtName = findViewById(R.id.edtName);
		edtTelefono = findViewById(R.id.edtTelefono);
		spinnerSexo = findViewById(R.id.spinnerSexo);
		spinnerPais = findViewById(R.id.spinnerPais);
		chkAceptoCondiciones = findViewById(R.id.chkAceptoCondiciones);
		chkAceptoPoliticas = findViewById(R.id.chkAceptoPoliticas);

		TextView txtCondiciones = findViewById(R.id.txtCondiciones);
		TextView txtPoliticas = findViewById(R.id.txtPoliticasPrivacidad);

		txtPoliticas.setText(HtmlCompat.fromHtml(context.getString(R.string.LeerPoliticasPrivacidad), HtmlCompat.FROM_HTML_MODE_LEGACY));
		txtPoliticas.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/web/privacy-policies"));
			context.startActivity(intent);
		});

		txtCondiciones.setText(HtmlCompat.fromHtml(context.getString(R.string.LeerCondiciones), HtmlCompat.FROM_HTML_MODE_LEGACY));
		txtCondiciones.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/web/legal"));
			context.startActivity(intent);
		});

		spinnerPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// An entry such as "Name +34" splits into ["Name ", "34"], so code becomes "+34".
				// An entry with no "+" or with several leaves code at its previous value.
				String pais = adapterView.getSelectedItem().toString();
				String[] splitPaises = pais.split("\\+");
				if (splitPaises.length == 2) {
					code = "+" + splitPaises[1];
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});


		Button btnCancelar = findViewById(R.id.btnCancelar);
		btnRegistrar = findViewById(R.id.btnRegistrar);

		btnCancelar.setOnClickListener(view -> Atras());

		progressBar = findViewById(R.id.progressBar);

		// Network availability is checked again here because it may have changed since
		// onPostCreate.
		btnRegistrar.setOnClickListener(view -> {
			if (f.isNetworkAvailable(context)) {
				// A one-element array is used so the value can still be changed after declaration
				// and also be captured by the background thread's lambda.
				final String[] telefono;
				if (edtTelefono.getText() != null)
					telefono = new String[]{edtTelefono.getText().toString()};
				else
					telefono = new String[]{""};

				// If the field holds only the prefix, for example "+34" when code is "+34", it
				// counts as empty and is rejected by the phone check below.
				if (telefono[0].equalsIgnoreCase(code)) telefono[0] = "";


				// Checks run in this order, and only the first failure shows its alert, so nothing
				// is sent until every field passes. Position 0 of either spinner counts as no
				// choice.
				if (f.NoEsEmail(edtEmail.getText() != null ? edtEmail.getText().toString() : ""))
					f.AlertDialog(R.string.ErrorFormularioClienteEmail);
				else if (f.EsVacio(edtPassword.getText() != null ? edtPassword.getText().toString() : ""))
					f.AlertDialog(R.string.ErrorIngresarPassword);
				else if (f.EsVacio(edtName.getText() != null ? edtName.getText().toString() : ""))
					f.AlertDialog(R.string.ErrorNombreApellido);
				else if (spinnerSexo.getSelectedItemPosition() == 0)
					f.AlertDialog(R.string.ErrorSexo);
				else if (f.EsVacio(edtEmpresa.getText() != null ? edtEmpresa.getText().toString() : ""))
					f.AlertDialog(R.string.ErrorEmpresa);
				else if (f.EsVacio(edtCargo.getText() != null ? edtCargo.getText().toString() : ""))
					f.AlertDialog(R.string.ErrorCargo);
				else if (spinnerPais.getSelectedItemPosition() == 0)
					f.AlertDialog(R.string.ErrorPais);
				else if (f.EsVacio(telefono[0]))
					f.AlertDialog(R.string.ErrorFormularioClienteTelefono);
				else if (!chkAceptoCondiciones.isChecked())
					f.AlertDialog(R.string.ErrorAceptoCondiciones);
				else if (!chkAceptoPoliticas.isChecked()) f.AlertDialog(R.string.ErrorAceptoPoliticas);
				else {

					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage("Creando su cuenta de acceso al DEMO. Espere, por favor...");
					progressDialog.setTitle("Creando la cuenta Demo");
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();
					// HandlerDialog.handleMessage dismisses this dialog when any message arrives,
					// whether it reports success or an error.
					progressDialog.setCancelable(false);

					// Created on the main thread, so its messages are handled there and it may
					// touch dialogs and views.
					final HandlerDialog dialog = new HandlerDialog(this, context, f, progressDialog);

					new Thread(() -> {
						Looper.prepare(); //For Preparing Message Pool for the child Thread
						HttpsURLConnection conn;
						BufferedReader br = null;

						StringBuffer sb;
						String response;
						Bundle bundle;
						Message msg;

						try {
							// Each value goes through f.URLEncoder. The phone is sent as code +
							// "-" + number, so "+34" and "600111222" become "+34-600111222" before
							// encoding.
							String url = "https://www.company.example/ajax.aspx?"
									+ "dortalia_api_key=" + getString(R.string.dortalia_api_key)
									+ "&type=make_user_demo"
									+ "&nombre=" + f.URLEncoder(edtName.getText() != null ? edtName.getText().toString() : "")
									+ "&pais=" + f.URLEncoder(spinnerPais.getSelectedItem().toString())
									+ "&cargo=" + f.URLEncoder(edtCargo.getText() != null ? edtCargo.getText().toString() : "")
									+ "&empresa=" + f.URLEncoder(edtEmpresa.getText() != null ? edtEmpresa.getText().toString() : "")
									+ "&sexo=" + f.URLEncoder(spinnerSexo.getSelectedItem().toString())
									+ "&telefono=" + f.URLEncoder(code + "-" + telefono[0], true)
									+ "&politicas=" + f.URLEncoder("SI - " + f.FechaHoraDB(), true)
									+ "&condiciones=" + f.URLEncoder("SI - " + f.FechaHoraDB(), true)
									+ "&email=" + f.URLEncoder(edtEmail.getText() != null ? edtEmail.getText().toString() : "")
									+ "&password=" + f.URLEncoder(edtPassword.getText() != null ? edtPassword.getText().toString() : "")
									+ "&";

							// Response lines are joined without separators, so line breaks are
							// dropped before the text is passed on.
							URL reqURL = new URL(url);
							conn = f.getUrlConnection(reqURL);
							br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							sb = new StringBuffer();
							String line;
							while ((line = br.readLine()) != null) {
								sb.append(line);
							}
							response = sb.toString();

							// On success, only the raw text goes under "json". HandlerDialog
							// parses it on the main thread.
							bundle = new Bundle();
							bundle.putString("json", response);
							msg = dialog.obtainMessage();
							msg.setData(bundle);
							dialog.sendMessage(msg);

						} catch (Exception e) {
							f.SendMail(null, e);
							Funciones.CrashlyticsLogException(e);

							bundle = new Bundle();
							bundle.putBoolean("error", true);
							bundle.putString("errormsg", e.getMessage());
							msg = dialog.obtainMessage();
							msg.setData(bundle);
							dialog.sendMessage(msg);
						}

						finally {

							// The reader is closed whether or not the read succeeded. A failure to
							// close is only logged.
							if (br != null) {
								try {
									br.close();
								} catch (IOException e) {
									Funciones.CrashlyticsLogException(e);
									e.printStackTrace();
								} catch (Exception e) {
									Funciones.CrashlyticsLogException(e);
								}
							}
						}
						// Looper.myLooper returns the looper prepared at the top of this thread,
						// and it is quit before the thread ends.
						final Looper looper = Looper.myLooper();
						if (looper != null) looper.quit();
					}).start();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any dialog still on screen so none is left attached to a destroyed activity.
		// f.dialog is also set to null after it is cancelled.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (f != null)
			if (f.dialog != null) {
				f.dialog.cancel();
				f.dialog.dismiss();
				f.dialog = null;
			}
	}

	/**
	 * The adapters are set up here, after onCreate has bound the views. handler is created only if
	 * building both adapters succeeds.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			ArrayAdapter<CharSequence> adapterGenero = ArrayAdapter.createFromResource(context, R.array.sexo, R.layout.simple_spinner_item_left);
			adapterGenero.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinnerSexo.setAdapter(adapterGenero);

			ArrayAdapter<CharSequence> adapterPaises = ArrayAdapter.createFromResource(context, R.array.pais, R.layout.simple_spinner_item_left);
			adapterPaises.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinnerPais.setAdapter(adapterPaises);
			// Must exist before the thread below starts, because that thread posts its result to
			// this handler.
			handler = new HandlerCountry(f, spinnerPais, adapterPaises, progressBar);
		} catch (Exception e) {
			f.SendMail(null, e);
			Funciones.CrashlyticsLogException(e);
		}

		if (f.isNetworkAvailable(context)) {

			new Thread(() -> {
				Looper.prepare(); //For Preparing Message Pool for the child Thread
				HttpsURLConnection conn;
				BufferedReader br = null;


				//Read the server response and attempt to parse it as JSON
				StringBuffer sb;
				String response;
				JSONObject JsonObject;
				Bundle bundle;
				Message msg;

				try {
					// Only the "Country" field of the JSON response is used. A missing field
					// throws JSONException and is reported through the handler as an error.
					String url = "https://www.company.example/ajax.aspx?"
							+ "dortalia_api_key=" + getString(R.string.dortalia_api_key)
							+ "&type=user_info";
					URL reqURL = new URL(url);
					conn = f.getUrlConnection(reqURL);
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					sb = new StringBuffer();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					response = sb.toString();

					JsonObject = new JSONObject(response);
					bundle = new Bundle();
					bundle.putString("country", JsonObject.getString("Country"));
					msg = handler.obtainMessage();
					msg.setData(bundle);
					handler.sendMessage(msg);

				} catch (JSONException | IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException |
						 KeyManagementException e) {
					f.SendMail(null, e);
					Funciones.CrashlyticsLogException(e);

					bundle = new Bundle();
					bundle.putBoolean("error", true);
					bundle.putString("errormsg", e.getMessage());
					msg = handler.obtainMessage();
					msg.setData(bundle);
					handler.sendMessage(msg);
				}

				finally {

					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							Funciones.CrashlyticsLogException(e);
							e.printStackTrace();
						}
					}
				}
				final Looper looper = Looper.myLooper();
				if (looper != null) looper.quit();
			}).start();
		} else {
			// With no network, the country lookup is skipped and registration is blocked by
			// disabling the button and greying it out.
			progressBar.setVisibility(View.GONE);
			f.AlertDialog(R.string.ErrorSinConexion);
			btnRegistrar.setEnabled(false);
			btnRegistrar.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.botones_degradado_cancel, null));
			btnRegistrar.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorGris, null));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to Main via Atras, and the key event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Atras();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Atras();
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Starts Main, then finishes this activity so it does not stay on the back stack.
	 */
	void Atras() {
		Intent iAtras = new Intent(context, Main.class);
		startActivity(iAtras);
		finish();
	}

	/**
	 * Static handler that holds only the objects it needs, not the activity, and runs on the
	 * thread that created it.
	 */
	private static class HandlerCountry extends Handler {

		final ArrayAdapter<CharSequence> paises;
		final AppCompatSpinner spinner;
		final Funciones f;
		final ProgressBar progressBar;

		public HandlerCountry(Funciones f,
		                      AppCompatSpinner spinner,
		                      ArrayAdapter<CharSequence> paises,
		                      ProgressBar progressBar) {
			this.f = f;
			this.spinner = spinner;
			this.paises = paises;
			this.progressBar = progressBar;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.getData() != null) {
				Bundle bundle = msg.getData();
				// An error message is shown as it is. Otherwise an empty country leaves the
				// spinner untouched.
				if (bundle.getBoolean("error")) {
					String errormsg = bundle.getString("errormsg");
					f.AlertDialog(errormsg);
				} else {
					String country = bundle.getString("country");
					if (!f.EsVacio(country)) {
						if (paises != null) {
							int i = 0;
							try {
								// Finds the first entry containing "-" whose text before the first
								// "-", trimmed, equals the country ignoring case. For example, "AB
								// - Name" matches "ab". If nothing matches, i ends equal to
								// getCount().
								for (i = 0; i < paises.getCount(); i++) {
									if (paises.getItem(i) != null) {
										String pais = Objects.requireNonNull(paises.getItem(i)).toString();
										if (!f.EsVacio(pais) && pais.contains("-")) {
											if (pais.split("-")[0].trim().equalsIgnoreCase(country))
												break;
										}
									}
								}
							} catch (NullPointerException e) {
								f.SendMail(null, e);
								Funciones.CrashlyticsLogException(e);
							}
							// A match at index 0 and no match both select position 0, which the
							// form check treats as no choice. The selection can trigger the
							// spinner listener in onCreate, which updates code.
							if (i > 0 && i < paises.getCount())
								spinner.setSelection(i);
							else
								spinner.setSelection(0);
						}
					}
				}
			}
			// The progress bar is hidden after every message, including errors and empty
			// countries.
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Static handler that receives the registration result on the main thread and turns it into an
	 * account or an alert.
	 */
	private static class HandlerDialog extends Handler {

		final Activity activity;
		final Context context;
		final Funciones f;
		final ProgressDialog progressDialog;

		public HandlerDialog(Activity activity, Context context, Funciones f, ProgressDialog progressDialog) {
			this.activity = activity;
			this.context = context;
			this.f = f;
			this.progressDialog = progressDialog;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Dismissed first, so the progress dialog closes on every outcome.
			progressDialog.dismiss();

			if (msg.getData() != null) {
				Bundle bundle = msg.getData();
				String json = bundle.getString("json");
				String errormsg = bundle.getString("errormsg");
				// The error flag takes priority. A message with neither an error nor json falls
				// through to ErrorCuenta.
				if (bundle.getBoolean("error")) {
					f.AlertDialog(errormsg);
				} else if (json != null) {

					try {
						JSONObject subdominioJSON = new JSONObject(json);
						// A server-side failure is recognised by the substring "tieneerror"
						// anywhere in the lowercased raw text, not by a parsed field. Its
						// "message" is shown with a Contactar button that calls f.WhastMeCallPhone
						// and a Cerrar button that closes the dialog.
						if (json.toLowerCase(Locale.ROOT).contains("tieneerror")) {
							f.AlertDialogGo(context.getString(R.string.NombreApp), subdominioJSON.getString("message"), R.string.Contactar, 0, R.string.Cerrar,
									(dialog, which) -> f.WhastMeCallPhone(), null,
									(dialog, which) -> {
										dialog.cancel();
										dialog.dismiss();
									});
						} else {
							Cuentas c = new Cuentas(context, f);
							final Cuentas finalCuenta = c;

							// All three fields must be present. A missing one throws
							// JSONException, which is caught below and shows ErrorGeneral.
							String subdominioApp = subdominioJSON.getString("Subdominio");
							String emailApp = subdominioJSON.getString("Email");
							String PasswordApp = subdominioJSON.getString("Password");
							try {
								// Configuracion is set only after Add succeeds, because it uses
								// the id that c.getId() returns. A failure in either step shows
								// ErrorAgregarCuenta.
								c.Add(subdominioApp, emailApp, PasswordApp);
								Configuracion.set(context, c.getId(), "true");

								f.AlertDialogGo(context.getString(R.string.Sincronizar), context.getString(R.string.PrimeraSincronizacionMensaje),
										R.string.Aceptar, 0, 0, (dialog, which) -> {

										Intent iAtras = new Intent(App.GlobalContext.get(), Main.class);
										iAtras.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										App.GlobalContext.get().startActivity(iAtras);

										finalCuenta.setSincronizando(true, finalCuenta.getId());
										f.IniciarSynch(App.GlobalContext.get(), finalCuenta, false, finalCuenta.Synch.Reintentar);
										activity.finish();
									}, null, null);

							} catch (Exception e) {
								f.SendMail(c, e);
								Funciones.CrashlyticsLogException(e);
								f.AlertDialog(R.string.ErrorAgregarCuenta);
							}
						}
					} catch (JSONException e) {
						f.SendMail(null, e);
						Funciones.CrashlyticsLogException(e);
						f.AlertDialog(R.string.ErrorGeneral);
					}
				} else {
					// Reached when the message carries neither an error flag nor a response.
					f.AlertDialog(R.string.ErrorCuenta);
				}
			} else {
				f.AlertDialog(R.string.ErrorGeneral);
			}
		}
	}
}
