/*
 * Shows the orders list fetched from the account's server, filtered by an optional search word
 * and, for most profiles, by the signed-in seller. onCreateView wires the search box, buttons and
 * retry control, then either shows the offline panel or starts an initial search. Search fetches
 * JSON on a worker thread and posts one message per order to a Handler bound to the main thread,
 * followed by a final "complete" or "error" message. Each new search replaces that handler and
 * flags the previous one as cancelled, so a slower earlier request cannot add rows to the newer
 * list.
 */
package net.dortalia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.dortalia.android.App;
import net.dortalia.android.R;
import net.dortalia.android.adapters.AdapterPedidosEnAlmacen;
import net.dortalia.android.enumeradores.Suggestions;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.json.JsonPedidos;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"ALL", "TryFinallyCanBeTryWithResources"})
public class PedidosEnAlmacenFragment extends Fragment {

    // Exactly 23 characters, which fits the length limit older Android versions put on log tags.
    private static final String TAG = "PedidosEnAlmacenFragmen";
    
    private RecyclerView recyclerView;

    private TextInputLayout edtInputLayoutSearch;
    private AutoCompleteTextView edtInputSearch;
    private ImageButton btnSearch, btnXFiltro;
    ProgressBar progressBar;

    private ScrollView layoutSinConexion;
    private ImageView imgSinConexion;
    private TextView txtSinConexion;
    // idvendedor stays empty for director and gerente profiles, which sends a blank idvs
    // parameter; search holds the word passed in the fragment arguments.
    private String idvendedor = "", search = "";

    private AdapterPedidosEnAlmacen adapter;
    // Handler of the latest search only; Search replaces it and marks the old one cancelled before
    // starting a new thread.
    private HandlerPedidosEnAlmacen handler;
    private Funciones funciones;
    private Cuentas cuenta;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pedidos_en_almacen_fragment, container, false);

        // Contexto y cuenta
        if (getActivity() != null) context = getActivity();
        else context = v.getContext();
        // Context falls back from the activity to the view's context and then to the
        // application-wide one, so the helpers below always receive some context.
        if (context == null) context = App.GlobalContext.get();

        funciones = new Funciones(context);
        cuenta = funciones.Cuenta;

        Bundle args = getArguments();
        if (args != null) {
            // getString returns null when the key is absent, so search can become null here even
            // though its field starts as an empty string.
            search = args.getString("search");
        }

        Log.d(TAG, "onCreateView: Buscar: " + search);


        layoutSinConexion = v.findViewById(R.id.layoutSinConexion);
        recyclerView = v.findViewById(R.id.recyclerView);
        edtInputLayoutSearch = v.findViewById(R.id.edtInputLayoutSearch);
        edtInputSearch = v.findViewById(R.id.edtInputSearch);
        progressBar = v.findViewById(R.id.progressBar);
        txtSinConexion = v.findViewById(R.id.txtMensajeSinConexion);
        imgSinConexion = v.findViewById(R.id.imgSinConexion);
        Button btnReintentar = v.findViewById(R.id.btnReintentar);

        btnXFiltro = v.findViewById(R.id.xfiltro);

        // Clears the filter: empties the box and reloads the unfiltered list by searching with an
        // empty string.
        btnXFiltro.setOnClickListener(view -> {
            edtInputSearch.setText("");
            Buscar("");
        });

        btnSearch = v.findViewById(R.id.btnSearch);

        // Only an Enter key-down with a non-empty word starts a search; an empty word shows a
        // short prompt instead.
        edtInputSearch.setOnKeyListener((view, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                String Buscar = edtInputSearch.getText().toString();
                if (!funciones.EsVacio(Buscar))
                    return Buscar(Buscar);
                else {
                    funciones.MensajeCorto(context, R.string.IngreseUnaPalabraBuscar);
                }
            }
            // Returning false leaves every other key, and an Enter on an empty box, to the text
            // field's normal handling.
            return false;

        });

        btnSearch.setOnClickListener(view -> {
            String Buscar = edtInputSearch.getText().toString();
            if (funciones.EsVacio(Buscar)) {
                funciones.MensajeCorto(context, R.string.IngreseUnaPalabraBuscar);
            } else {
                Buscar(Buscar);
            }
        });

        // Autocomplete suggestions are client entries read from the local database, not from the
        // server.
        List<String> suggestions = new BaseDatos(context, funciones, cuenta).getSuggestions(Suggestions.Clientes);
        ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, suggestions);
        edtInputSearch.setAdapter(suggestionsAdapter);

        // Detaching and reattaching recreates the view, so onCreateView runs again and repeats
        // the connectivity check. Each is run at once: committed together they cancel out. The
        // pager placed the old view, so the new one takes its place.
        btnReintentar.setOnClickListener(view -> {
            ViewGroup contenedor = (ViewGroup) v.getParent();
            getParentFragmentManager().beginTransaction().detach(this).commitNow();
            getParentFragmentManager().beginTransaction().attach(this).commitNow();
            contenedor.removeView(v);
            contenedor.addView(getView());
        });

        // Offline, the adapter is never created and no search runs, and every search control is
        // hidden so Search cannot be reached without an adapter.
        if (!funciones.isNetworkAvailable(context)) {
            edtInputLayoutSearch.setVisibility(View.GONE);
            btnSearch.setVisibility(View.GONE);
            btnXFiltro.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            layoutSinConexion.setVisibility(View.VISIBLE);
        } else {
            edtInputLayoutSearch.setVisibility(View.VISIBLE);
            // Restores the word from the arguments into the box so the first search result matches
            // what the user sees.
            if (!funciones.EsVacio(search)) edtInputSearch.setText(search);
            progressBar.setVisibility(View.VISIBLE);
            btnSearch.setVisibility(View.VISIBLE);
            btnXFiltro.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            layoutSinConexion.setVisibility(View.GONE);

            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            // The only place the adapter is created; Search calls adapter.removeAll, so it needs
            // this branch to have run first.
            adapter = new AdapterPedidosEnAlmacen(context, funciones, cuenta);
            recyclerView.setAdapter(adapter);

            // Other profiles only see their own orders: for an account id of 42 the request
            // carries "&idvs=42".
            if (!cuenta.getPerfil().equals("director") && !cuenta.getPerfil().equals("gerente")) {
                idvendedor = String.valueOf(cuenta.getIdCuenta());
            }

            // The first load uses the argument word, which may be empty, giving the unfiltered
            // list.
            Search(search);
        }

        return v;
    }

    // Clears the current rows, shows the progress bar and fetches the list again on a new thread;
    // the handler delivers each parsed order back to the main thread, where the adapter is filled
    // one row at a time.
    private void Search(String Buscar) {
        progressBar.setVisibility(View.VISIBLE);
        adapter.removeAll();

        // Marks the previous search's handler cancelled so its pending and future messages are
        // dropped in handleMessage.
        if (this.handler != null) this.handler.cancelado = true;
        // Created on the calling main thread, so its messages are handled on the main thread where
        // the views can be changed.
        final HandlerPedidosEnAlmacen handler = new HandlerPedidosEnAlmacen(adapter, edtInputLayoutSearch, progressBar, recyclerView, layoutSinConexion, txtSinConexion, imgSinConexion, btnSearch, btnXFiltro);
        this.handler = handler;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread its own looper; it is released again at the end of run.
                Looper.prepare();
                String response = "";
                HttpsURLConnection urlConnection = null;
                InputStreamReader input = null;
                BufferedReader reader = null;
                JSONArray jDatos;
                JSONObject json;

                // The request asks for up to 100 orders sorted by pe.idpedidoenviado in descending
                // order, with the word URL-encoded only when it is not empty and the API key read
                // from the string resources.
                try {
                    // Link
                    String Url = cuenta.getUrl() + "/ajax.aspx?"
                            + "type=pedidos_json"
                            + "&filtersearch="
                            + "true"
                            + "&search=" + (!funciones.EsVacio(Buscar) ? funciones.URLEncoder(Buscar, true) : "")
                            + "&idss="
                            + "&idvs=" + idvendedor
                            + "&orderby="
                            + "pe.idpedidoenviado"
                            + "&orderbydirection="
                            + "desc"
                            + "&maxpage="
                            + "100"
                            + "&dortalia_api_key=" + context.getString(R.string.dortalia_api_key);

                    URL url = new URL(Url);
                    urlConnection = funciones.getUrlConnection(url);

                    // Lines are joined with no separators, which leaves the JSON text intact.
                    input = new InputStreamReader(urlConnection.getInputStream());
                    reader = new BufferedReader(input);
                    String line;
                    StringBuffer str = new StringBuffer();
                    while ((line = reader.readLine()) != null) {
                        str.append(line);
                    }
                    response = str.toString();
                    Log.e(TAG, "Response from url: " + response);
                    json = new JSONObject(response);
                    // A missing "Datos" key or any missing field below throws a JSONException,
                    // which ends in the error message from the catch block.
                    jDatos = json.getJSONArray("Datos");
                    if (jDatos.length() > 0) {
                        for (int i = 0; i < jDatos.length(); i++) {
                            JSONObject objPedido = jDatos.getJSONObject(i);

                            JsonPedidos.Datos datos = new JsonPedidos.Datos();
                            // Every row carries whether a search was active and the word searched,
                            // so the adapter can tell a filtered list from a full one.
                            datos.buscando = !funciones.EsVacio(Buscar);
                            datos.palabrabuscada = Buscar;
                            datos.backgroundColor = objPedido.getString("backgroundColor");
                            datos.estatus = objPedido.getString("estatus");
                            datos.estatussiguiente = objPedido.getString("estatussiguiente");
                            datos.estatusfecha = objPedido.getString("estatusfecha");
                            datos.fecha = objPedido.getString("fecha");
                            datos.idempresa = objPedido.getLong("idempresa");
                            datos.idestatus = objPedido.getInt("idestatus");
                            datos.idpedido = objPedido.getLong("idpedido");
                            datos.idsession = objPedido.getString("idsession");
                            datos.nombre = objPedido.getString("nombre");
                            datos.textoColor = objPedido.getString("textoColor");
                            datos.totalconiva = objPedido.getString("totalconiva");
                            datos.usuario = objPedido.getString("usuario");
                            datos.estatusObservacion = objPedido.getString("estatusObservacion");

                            // One message per order; the handler adds them in the order sent,
                            // keeping the server's sort order.
                            Message message = handler.obtainMessage();
                            message.obj = datos;
                            handler.sendMessage(message);
                        }
                    } else {
                        // An empty result still sends one placeholder row, with blank texts, ids
                        // of 0 and default colours, so the adapter receives an entry rather than
                        // nothing.
                        JsonPedidos.Datos datos = new JsonPedidos.Datos();
                        datos.buscando = !funciones.EsVacio(Buscar);
                        datos.palabrabuscada = Buscar;
                        datos.backgroundColor = "#FFF";
                        datos.estatus = "";
                        datos.estatussiguiente = "";
                        datos.estatusfecha = "";
                        datos.fecha = "";
                        datos.idempresa = 0;
                        datos.idpedido = 0;
                        datos.idsession = "";
                        datos.nombre = "";
                        datos.textoColor = "#333";
                        datos.totalconiva = "";
                        datos.usuario = "";
                        datos.estatusObservacion = "";

                        Message message = handler.obtainMessage();
                        message.obj = datos;
                        handler.sendMessage(message);
                    }

                    // Sent after all rows, so the progress bar disappears only once every row has
                    // been queued ahead of it.
                    Bundle data = new Bundle();
                    data.putBoolean("complete", true);
                    Message message = handler.obtainMessage();
                    message.setData(data);
                    handler.sendMessage(message);
                } catch (Exception ex) {
                    Bundle data = new Bundle();
                    data.putBoolean("error", true);
                    data.putString("errormsg", context.getString(R.string.ErrorConexionInestable));
                    Message message = handler.obtainMessage();
                    message.setData(data);
                    handler.sendMessage(message);
                } finally {
                    // Closes the streams and the connection whether the request succeeded or
                    // failed, each close catching its own IOException.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // Quits the looper that Looper.prepare created for this thread.
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        }).start();
    }

    // Runs a search and hides the soft keyboard; returning true tells the key listener that Enter
    // was consumed.
    private boolean Buscar(String Buscar) {
        Search(Buscar);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(edtInputSearch.getWindowToken(), 0);
        return true;
    }

    // Static, so it holds the views it updates without keeping a reference to the fragment itself.
    private static class HandlerPedidosEnAlmacen extends Handler {
        final AdapterPedidosEnAlmacen adapter;
        final ImageButton btnFiltrar;
        final ImageButton btnSearch;
        final TextInputLayout edtInputLayoutSearch;
        final ProgressBar progressBar;
        final ScrollView layoutSinConexion;
        final RecyclerView recyclerView;
        final TextView txtMensajeSinConexion;
        final ImageView imgSinConexion;
        /**
         * Written from the main thread by Search and read in handleMessage; once true, the handler
         * ignores every message.
         */
        volatile boolean cancelado = false;

        HandlerPedidosEnAlmacen(AdapterPedidosEnAlmacen adapter, TextInputLayout edtInputLayoutSearch, ProgressBar progressBar, RecyclerView recyclerView, ScrollView layoutSinConexion, TextView txtMensajeSinConexion, ImageView imgSinConexion, ImageButton btnSearch, ImageButton btnFiltrar) {
            this.adapter = adapter;
            this.btnFiltrar = btnFiltrar;
            this.btnSearch = btnSearch;
            this.edtInputLayoutSearch = edtInputLayoutSearch;
            this.progressBar = progressBar;
            this.layoutSinConexion = layoutSinConexion;
            this.recyclerView = recyclerView;
            this.txtMensajeSinConexion = txtMensajeSinConexion;
            this.imgSinConexion = imgSinConexion;

        }

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            // Drops messages from a superseded search so they cannot mix with the newer list.
            if (cancelado) return;

            if (inputMessage.getData() != null) {
                Bundle data = inputMessage.getData();
                // Error: shows the message in the offline panel with its image hidden and hides
                // the search controls, list and progress bar.
                if (data.getBoolean("error")) {
                    txtMensajeSinConexion.setText(data.getString("errormsg"));
                    layoutSinConexion.setVisibility(View.VISIBLE);
                    imgSinConexion.setVisibility(View.GONE);
                    btnSearch.setVisibility(View.GONE);
                    btnFiltrar.setVisibility(View.GONE);
                    edtInputLayoutSearch.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else if (data.getBoolean("complete")) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // Status messages carry no obj, so only order messages reach the adapter.
            if (inputMessage.obj instanceof JsonPedidos.Datos) {
                adapter.Add((JsonPedidos.Datos) inputMessage.obj);
            }
        }
    }

}
