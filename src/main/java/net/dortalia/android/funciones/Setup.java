/*
 * Shows the account form dialog for adding, modifying or deleting an account; the accion string id
 * selects which. Formulario fills the fields from the Cuentas loaded by idcuenta and disables them
 * for deletion. It routes the positive button, and Enter in the subdomain field, to ClickEvent.
 * ClickEvent either deletes the account, or validates the input, adds or updates, reloads the
 * account, saves the online-image setting, starts a sync and restarts Main. The dialog lives in
 * funciones.dialog.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dortalia.android.Main;
import net.dortalia.android.R;

public class Setup 
{ 
	public static void Formulario (final Activity activity, final Funciones funciones, final int idcuenta, final int accion)
	{
		final Cuentas cuentas = new Cuentas(activity, funciones, idcuenta);

        String onlineconfig = Configuracion.get(activity, idcuenta);
        // Online images count as on when nothing is stored, when idcuenta is below 1, or when the
        // stored value is "true". For example, "false" stored for account 2 turns them off.
        boolean onlineimage = funciones.EsVacio(onlineconfig) || idcuenta < 1 || onlineconfig.equalsIgnoreCase("true");

		final InputMethodManager i = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builder;
		final TextInputEditText edtEmail;
		final TextInputEditText edtPass;
		final TextInputEditText edtSubdominio;
		final CheckBox checkOnlineImage;
		final ScrollView scrollView;
		final TextView textViewDescargarImage;
		final TextView txtEliminar;

		View layout = activity.getLayoutInflater().inflate(R.layout.form_cuenta, null, false);
		scrollView =            layout.findViewById(R.id.scrollView);
		edtEmail =              layout.findViewById(R.id.edtEmail);
		edtPass =               layout.findViewById(R.id.edtPass);
		edtSubdominio =         layout.findViewById(R.id.edtSubdomain);
		checkOnlineImage =      layout.findViewById(R.id.checkBoxImageOnline);
		textViewDescargarImage =layout.findViewById(R.id.textViewDescargarImagen);
		txtEliminar =           layout.findViewById(R.id.txtEliminar);

		if(onlineimage)
			textViewDescargarImage.setVisibility(View.GONE);
		else
			textViewDescargarImage.setVisibility(View.VISIBLE);

		// On KitKat and older the checkbox is only hidden: its state is still set below and still
		// saved by ClickEvent.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
			checkOnlineImage.setVisibility(View.GONE);

		checkOnlineImage.setChecked(onlineimage);
		checkOnlineImage.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked)
			{
				textViewDescargarImage.setVisibility(View.GONE);
			}
			else
			{
				// The warning appears only for an existing id above 0.
				if (idcuenta > 0)
					funciones.AlertDialog(R.string.DescargarImagenOnline_message);
				textViewDescargarImage.setVisibility(View.VISIBLE);
				// Scrolls to the bottom after the next layout pass, once the newly shown text has
				// been measured. The listener removes itself so it runs only once.
				scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
					}
				});
			}
		});

		builder = new AlertDialog.Builder(activity);
		// Deletion mode is detected by comparing accion with the Eliminar string id; the same id
		// also labels the positive button.
		boolean deletecuenta = accion == R.string.Eliminar;

		edtEmail.setText(cuentas.getEmail());
		if(deletecuenta)
		{
			edtEmail.setSelection(0, 0);
			edtEmail.setSelectAllOnFocus(false);
		}
		edtEmail.setEnabled(!deletecuenta);

		edtPass.setText(cuentas.getPass());
		edtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		edtPass.setEnabled(!deletecuenta);

		edtSubdominio.setText(cuentas.getSubDominio());
		edtSubdominio.setEnabled(!deletecuenta);

		checkOnlineImage.setEnabled(!deletecuenta);

		if(!deletecuenta)
			txtEliminar.setVisibility(View.GONE);
		else
			txtEliminar.setVisibility(View.VISIBLE);

		builder.setIcon(R.drawable.icon);
		builder.setView(layout);
		builder.setTitle(activity.getString(R.string.FormularioCuenta));
		builder.setCancelable(false);
		// A null listener here, with the real one attached after show(), keeps the dialog open
		// when validation fails. A builder listener would close it on every click.
		builder.setPositiveButton(activity.getString(accion), null);
		builder.setNegativeButton(activity.getString(R.string.Cancelar), null);
		builder.setCancelable(true);
		// getButton returns the buttons only after the dialog is shown, so show() must come before
		// the listeners below are attached.
		funciones.dialog = builder.create();
		funciones.dialog.show();
		funciones.dialog.setOnKeyListener((DialogInterface dialog1, int keyCode, KeyEvent event) -> {
			boolean handled = false;
			// Enter in the subdomain field submits like the positive button, and the key counts as
			// handled only when ClickEvent reports success.
			if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_DOWN && edtSubdominio.hasFocus())
			{
				if (i != null)
				{
					i.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
					i.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
					i.hideSoftInputFromWindow(edtSubdominio.getWindowToken(), 0);
				}
				handled = ClickEvent(activity, funciones, cuentas, accion, idcuenta, edtEmail, edtPass, edtSubdominio, checkOnlineImage);
			}
			return handled;
		});
		
		final Button okbutton = funciones.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okbutton.setOnClickListener(v -> {
			if (i != null)
			{
				i.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
				i.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
				i.hideSoftInputFromWindow(edtSubdominio.getWindowToken(), 0);
			}
			ClickEvent(activity, funciones, cuentas, accion, idcuenta, edtEmail, edtPass, edtSubdominio, checkOnlineImage);
		});

		Button eliminarbutton = funciones.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		eliminarbutton.setOnClickListener(v -> {
			if (i != null)
			{
				i.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
				i.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
				i.hideSoftInputFromWindow(edtSubdominio.getWindowToken(), 0);
			}
			funciones.dialog.cancel();
			funciones.dialog.dismiss();
		});

		Button cancelarbutton = funciones.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		cancelarbutton.setOnClickListener(v -> {
			if (i != null)
			{
				i.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
				i.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
				i.hideSoftInputFromWindow(edtSubdominio.getWindowToken(), 0);
			}
			funciones.dialog.cancel();
			funciones.dialog.dismiss();
		});
	}

	/**
	 * Returns true only when an add or modify completes without an exception. The delete branch
	 * also restarts Main but returns false.
	 */
	private static boolean ClickEvent(final Activity activity, final Funciones funciones, Cuentas cuentas, int accion, int idcuenta, final TextInputEditText edtEmail, final TextInputEditText edtPass, final TextInputEditText edtSubdominio, final CheckBox checkOnlineImage)
    {
        // Email and subdomain are lower-cased and trimmed, while the password is kept exactly as
        // typed.
        String newemail = "";
		if(edtEmail.getText() != null)
			newemail = edtEmail.getText().toString().toLowerCase().trim();
        String newpassword = "";
		if(edtPass.getText() != null)
			newpassword = edtPass.getText().toString();
		String newsubdominio = "";
		if(edtSubdominio.getText() != null)
			newsubdominio = edtSubdominio.getText().toString().toLowerCase().trim();

		if (funciones.EsVacio(newsubdominio) && newemail.contains("demo"))
			newsubdominio = "demo";

		boolean exists = cuentas.Existe(newsubdominio, newemail);
		// The subdomain may contain only word characters, dots and hyphens: "shop-1.a" passes, "a
		// b" fails.
		Pattern p = Pattern.compile("^[\\w.\\-_]+$");
		Matcher m = p.matcher(newsubdominio);

		boolean result = false;

		// Deletion skips all validation and uses idcuenta, ignoring the edited fields.
		if(accion == R.string.Eliminar)
		{
			cuentas.Delete(idcuenta);
			activity.finish();
			Intent intent;
			intent = new Intent(activity, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
		else if(funciones.NoEsEmail(newemail))
		{
			funciones.MensajeCorto(activity, R.string.ErrorFormularioNoEsCorreo);
		}
		else if(funciones.EsVacio(newpassword))
		{
			funciones.MensajeCorto(activity, R.string.ErrorIngresarPassword);
		}
		else if(funciones.EsVacio(newsubdominio) || !m.matches())
		{
			funciones.MensajeCorto(activity, R.string.ErrorSubDominio);
		}
		else if(exists && accion == R.string.Agregar)
		{
			funciones.MensajeCorto(activity, R.string.ErrorCuentaExiste);
		}
		else
		{
			try
			{
				if(accion == R.string.Agregar)
					cuentas.Add(newsubdominio, newemail, newpassword);
				else if(accion == R.string.Modificar)
				{
					cuentas.Update(idcuenta, newsubdominio, newemail, newpassword);
					// Clearing the online-image box while modifying calls DeleteImages for the new
					// subdomain.
					if(!checkOnlineImage.isChecked())
                    {
                        ProductosFotos f = new ProductosFotos(activity, funciones, cuentas);
                        f.DeleteImages(0, newsubdominio, true);
                    }
				}

				// Reloading by subdomain, email and password fills in the Cuentas id, which
				// Configuracion.set then uses as its key.
				cuentas.getDatos(newsubdominio, newemail, newpassword);
				Configuracion.set(activity, cuentas.getId(), checkOnlineImage.isChecked() ? "true" : "false");
				funciones.IniciarSynch(activity, cuentas, false, cuentas.Synch.Reintentar);
				activity.finish();

				Intent intent = new Intent(activity, Main.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);

				result = true;
			}
			catch(Exception e2)
			{
				// A failure while saving only shows its message; the dialog stays open and result
				// stays false.
				funciones.MensajeCorto(activity, e2.getMessage());
			}
		}
		return result;
	}
}
