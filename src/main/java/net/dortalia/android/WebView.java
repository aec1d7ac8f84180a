/*
 * Shows one web page inside the app: the address comes from the "url" extra or from saved state,
 * settings are applied in onCreate, and the page loads in onPostCreate, after onCreate has settled
 * the address. A private WebViewClient keeps followed links in the same view and hides the
 * progress bar when a page finishes. Back and the home button both go through Atras, which also
 * opens Main when funciones.NoEsServiceRunning returns false.
 */
package net.dortalia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import net.dortalia.android.funciones.Connectivity;
import net.dortalia.android.funciones.Funciones;

public class WebView extends AppCompatActivity {
    Funciones funciones;
    Context context;
    android.webkit.WebView webView;
    ContentLoadingProgressBar progressBar;
    String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        context = this;
        funciones = new Funciones(this);

        //region PERSONALIZAMOS LA ActionBar
        funciones.ActionBar(R.string.Navegador);
        //endregion

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // Obtenemos los datos del Intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getString returns null when the extra is missing; onPostCreate treats that like an
            // empty address.
            url = bundle.getString("url");
        }

        if (savedInstanceState != null) {
            // A saved address takes precedence over the intent's when the activity is recreated.
            url = savedInstanceState.getString("url");
        }

        // Without a client of its own, clicked links would be handed to an outside browser instead
        // of this view.
        webView.setWebViewClient(new WebViewClient());

        try {

            WebSettings webSettings = webView.getSettings();
            webSettings.setAllowContentAccess(true);
            // Cached copies are used even when expired, and the network is used only when nothing
            // is cached.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDisplayZoomControls(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportZoom(true);
            webSettings.setSaveFormData(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webSettings.setSafeBrowsingEnabled(true);
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (funciones != null && funciones.dialog != null) {
                funciones.dialog.cancel();
                funciones.dialog.dismiss();
                funciones.dialog = null;
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The short-circuit order means EsVacio never receives null; a missing or empty address,
        // or no connection, shows the AyudaNoDisponible text as HTML instead.
        if (url == null || funciones.EsVacio(url) || !Connectivity.isConnected(context))
            webView.loadData(context.getString(R.string.AyudaNoDisponible), "text/html; charset=UTF-8", null);

        else
            webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, and every item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                Atras();
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Only the back key leaves the screen through Atras.
        if (keycode == KeyEvent.KEYCODE_BACK)
            Atras();
        return super.onKeyDown(keycode, e);
    }

    void Atras() {
        // Main is opened only when NoEsServiceRunning returns false; the activity finishes in both
        // cases.
        if (!funciones.NoEsServiceRunning()) {
            Intent intent = new Intent(context, Main.class);
            startActivity(intent);
        }
        finish();
    }

    private class WebViewClient extends android.webkit.WebViewClient {
        public static final String TAG = "WebViewClient";

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            // Logs the page currently shown, not the one being requested.
            Log.d(TAG, "\n************************\n\n" + "shouldOverrideUrlLoading: " + view.getUrl() + "\n\n****************************\n");
            // The requested link is loaded inside this view.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            // The bar is hidden after the first finished page and is not shown again for later
            // links.
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the address this activity was given; links followed inside the view do not change
        // it, so recreation reloads the first page.
        outState.putString("url", url);
    }

}
