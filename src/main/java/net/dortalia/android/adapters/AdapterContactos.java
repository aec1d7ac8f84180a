/*
 * Shows a company's contacts as RecyclerView cards, each with the contact's name, sex and position
 * plus call, email, edit and delete buttons. The adapter keeps the list it is given and changes it
 * through add, refresh and remove. Each of these is followed by the matching item notification, so
 * only the affected row is redrawn. Each holder binds one contact in Asignar, picking icons and
 * listeners from which phone numbers and email are present. Edit and delete both call
 * f.AlertViewContacto with this adapter, the company id and the row's current position.
 */
package net.dortalia.android.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dortalia.android.R;
import net.dortalia.android.funciones.EmpresasContactos;
import net.dortalia.android.funciones.Funciones;

public class AdapterContactos extends RecyclerView.Adapter<AdapterContactos.ViewHolderContacto> {
    private final Activity activity;
    private final Funciones f;
    private final long idempresa;
    private final List<EmpresasContactos> contactosList;
    /**
     * Reference to this adapter, which the holder's edit and delete listeners hand to
     * f.AlertViewContacto.
     */
    private final AdapterContactos adapterContacto;

    /**
     * The list is stored as given, not copied, so the caller and the adapter share it, and any
     * outside change to it needs a notification on this adapter.
     */
    public AdapterContactos(Activity _activity, Funciones _f, long _idempresa, List<EmpresasContactos> _contactoList) {
        activity = _activity;
        f = _f;
        idempresa = _idempresa;
        contactosList = _contactoList;
        adapterContacto = this;
    }

    @NonNull
    @Override
    public ViewHolderContacto onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // attachToRoot is false because RecyclerView attaches item views itself; parent is still
        // passed so the card's layout params are resolved against it.
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacto_cards, parent, false);
        // The parent's context lets the holder resolve strings and drawables while binding.
        return new ViewHolderContacto(itemView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderContacto holder, int pos) {
        // Asignar resets every icon and listener it touches, so a recycled holder does not keep
        // the previous contact's actions.
        holder.Asignar(activity, contactosList.get(pos));
    }

    @Override
    public int getItemCount() {
        return contactosList.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void add(EmpresasContactos empresasContactos){
        contactosList.add(empresasContactos);
        // After appending, the new item sits at size - 1; with 3 contacts it lands at index 3 and
        // only that row is inserted.
        notifyItemInserted(contactosList.size() - 1);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refresh(EmpresasContactos empresasContactos, int position){
        // position must be in 0..size-1 or List.set throws IndexOutOfBoundsException.
        contactosList.set(position, empresasContactos);
        notifyItemChanged(position);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void remove(EmpresasContactos mEmpresasContacto, int position)
    {
        // The element is removed by equality, while the notification uses the given position, so
        // callers must pass the same row in both arguments for the list and the view to stay
        // aligned.
        contactosList.remove(mEmpresasContacto);
        notifyItemRemoved(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is just the position, so a contact's id changes whenever rows before it are
        // inserted or removed.
        return position;
    }


    /**
     * Non-static inner class so its listeners can read f, idempresa and adapterContacto from the
     * enclosing adapter.
     */
    public class ViewHolderContacto extends RecyclerView.ViewHolder{
        final CardView cardViewContacto;
        final TextView txtNombre;
        final TextView txtSexo;
        final TextView txtCargo;
        final ImageButton btnContactoLLamar;
        final ImageButton btnContactoEmail;
        final ImageButton imgBtnContactoEdit;
        final ImageButton imgBtnContactoDelete;
        private final Context context;

        public ViewHolderContacto(View view, Context _context) {
            super(view);
            context = _context;
            cardViewContacto = view.findViewById(R.id.cardViewContacto);
            txtNombre = view.findViewById(R.id.txtContactoNombre);
            txtSexo = view.findViewById(R.id.txtContactoSexo);
            txtCargo = view.findViewById(R.id.txtContactoCargo);
            btnContactoLLamar = view.findViewById(R.id.btnContactoLlamar);
            btnContactoEmail = view.findViewById(R.id.btnContactoEmail);
            imgBtnContactoEdit = view.findViewById(R.id.imgBtnContactoEdit);
            imgBtnContactoDelete = view.findViewById(R.id.imgBtnContactoDelete);
        }

        public void Asignar(Activity activity, EmpresasContactos mEmpresasContacto) {

            // Rows are numbered from one: binding position 0 shows "1.- " followed by the full
            // name.
            txtNombre.setText((getBindingAdapterPosition() + 1) + ".- " + mEmpresasContacto.NombreCompleto());
            // Sexo 0 shows Hombre; every other value shows Mujer.
            txtSexo.setText(context.getString(R.string.Sexo) + ": " + (mEmpresasContacto.Sexo == 0 ? context.getString(R.string.Hombre) : context.getString(R.string.Mujer)));
            txtCargo.setText(mEmpresasContacto.Cargo);

            // Llamar
            if (f.EsVacio(mEmpresasContacto.Telefono) && f.EsVacio(mEmpresasContacto.Movil)) {
                // The gray icon is used only when both Telefono and Movil are empty. Any earlier
                // call listener is cleared in this branch.
                btnContactoLLamar.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_phone_64_gray, null));
                btnContactoLLamar.setOnClickListener(null);
                cardViewContacto.setOnClickListener(null);
            } else {
                btnContactoLLamar.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_phone_64, null));
                // The same listener goes on the button and the whole card, so tapping anywhere on
                // the card starts a call.
                View.OnClickListener listener = view -> {
                    try {
                        // This branch runs only when at least one number is non-empty, so number
                        // stays empty only when both are present. Example: Movil empty and
                        // Telefono "912 " gives "tel:912".
                        String number = "";
                        if (f.EsVacio(mEmpresasContacto.Movil)) {
                            number = "tel:" + mEmpresasContacto.Telefono.trim();
                        } else if (f.EsVacio(mEmpresasContacto.Telefono)) {
                            number = "tel:" + mEmpresasContacto.Movil.trim();
                        }

                        // Both numbers present: let the user pick one
                        if (f.EsVacio(number)) {
                            // Both numbers are rendered as tel: links so the user picks which one
                            // to dial.
                            f.AlertDialogHtml(
                                    context.getString(R.string.Llamar),
                                    "<html>" +
                                            "<title>" + context.getString(R.string.Llamar) + "</title>" +
                                            "<body>" +
                                            "<p><b>" + (mEmpresasContacto.Sexo == 0 ? context.getString(R.string.Sr) : context.getString(R.string.Sra)) + " " + mEmpresasContacto.NombreCompleto() + "</b></p>" +
                                            "<p>Fijo \u260E: <a href=\"tel:" + mEmpresasContacto.Telefono.trim() + "\">" + mEmpresasContacto.Telefono.trim() + "</a></p>" +
                                            "<p>M\u00F3vil \uD83D\uDCF2: <a href=\"tel:" + mEmpresasContacto.Movil.trim() + "\">" + mEmpresasContacto.Movil.trim() + "</a></p>" +
                                            "</body>" +
                                            "</html>"
                            );
                        } else {
                            // ACTION_CALL places the call without the dialer's confirmation, which
                            // is why CALL_PHONE is checked before starting it.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                            // Valida si ha otorgado los permisos
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                f.AlertDialogGo(
                                        "Permiso requerido",
                                        context.getString(R.string.ErrorPermisosNecesarios),
                                        R.string.Permitir,
                                        0,
                                        R.string.Cancelar,
                                        (dialog, id) -> {
                                            // Request code 0. This listener does not place the
                                            // call after the request, so once permission is
                                            // granted the user has to tap again.
                                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 0);

                                            dialog.cancel();
                                            dialog.dismiss();
                                        },
                                        null,
                                        (dialog, id) -> {
                                            dialog.cancel();
                                            dialog.dismiss();
                                        });
                            } else {
                                activity.startActivity(intent);
                            }
                        }
                    } catch (ActivityNotFoundException e) {
                        // Shows the exception message briefly when no installed app can handle the
                        // intent.
                        f.MensajeCorto(context, e.getMessage());
                    } catch (Exception e) {
                        // Any other failure in the handler is reported through
                        // Funciones.CrashlyticsLogException instead of propagating out of the
                        // click.
                        Funciones.CrashlyticsLogException(e);
                    }
                };
                btnContactoLLamar.setOnClickListener(listener);
                cardViewContacto.setOnClickListener(listener);
            }
            // Email
            if (f.EsVacio(mEmpresasContacto.Email) || f.NoEsEmail(mEmpresasContacto.Email)) {
                // The gray icon is used when the email is empty or fails f.NoEsEmail, and any
                // earlier listener is cleared then.
                btnContactoEmail.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_email_64_gray, null));
                btnContactoEmail.setOnClickListener(null);
            } else {
                btnContactoEmail.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_email_64, null));
                btnContactoEmail.setOnClickListener(view -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // mailto with an empty subject and body; ACTION_VIEW lets whichever email app
                    // is installed open a blank draft to this address.
                    intent.setData(Uri.parse("mailto:" + mEmpresasContacto.Email + "?subject=&body="));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Without an email app, only a short message with the exception text is
                        // shown.
                        f.MensajeCorto(context, e.getMessage());
                    }

                });
            }
            // Profiles are compared ignoring case; vendedor and supervisor get no delete button.
            // INVISIBLE keeps the button's space so the card layout does not shift.
            if(!f.Cuenta.getPerfil().equalsIgnoreCase("vendedor") && !f.Cuenta.getPerfil().equalsIgnoreCase("supervisor")) {
                // The position is read when the button is clicked, not when the row was bound, so
                // it reflects any rows moved since. This call differs from the edit call only in
                // passing true as the last argument.
                imgBtnContactoDelete.setOnClickListener(view -> f.AlertViewContacto(activity, idempresa, mEmpresasContacto, adapterContacto, null, null, getBindingAdapterPosition(), true));
                imgBtnContactoDelete.setVisibility(View.VISIBLE);
            }
            else{ imgBtnContactoDelete.setVisibility(View.INVISIBLE); }
            // Edit is offered to every profile and passes false as the last argument, with the
            // position again read at click time.
            imgBtnContactoEdit.setOnClickListener(view -> f.AlertViewContacto(activity, idempresa, mEmpresasContacto, adapterContacto, null, null, getBindingAdapterPosition(), false));

        }
    }
}
