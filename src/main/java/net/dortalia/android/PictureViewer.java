/*
 * Shows one product photo full-screen and lets the user drag it with one finger and pinch-zoom it
 * with two, by editing a shared Matrix that is applied to the ImageView. onCreate reads the photo
 * id from the launch extras or the saved state, then getLoadPicture either loads the image through
 * Picasso or decodes a local file, depending on f.DescargarImagen. onPostCreate then fills a
 * horizontal thumbnail strip. When the flag is set and the product has more than one photo, the
 * strip is built from local files; when the flag is clear, it is built from a JSON list fetched on
 * a worker thread and handed to HandlerFotos. Tapping a thumbnail resets the matrix to a 1.5x
 * scale and swaps the main image.
 */
package net.dortalia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.dortalia.android.enumeradores.FotoSize;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.ProductosFotos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("RedundantSuppression")
public class PictureViewer extends AppCompatActivity {
    private final static String TAG = "PictureViewer";
    Funciones f;
    Cuentas cuenta;
    DisplayMetrics outMetrics;
    Context context;
    ProductosFotos foto;
    LinearLayout linearLayoutMiniaturas;
    ImageView img = null;
    /**
     * Stays 0 unless the launch extras or the saved state supply an id; onSaveInstanceState writes
     * it back so a recreated activity shows the same photo.
     */
    long idproductofoto = 0;
    HorizontalScrollView horizontal;

    /**
     * matrix is the live transform shown on img. savedMatrix snapshots it when a gesture starts,
     * so each move rebuilds from the snapshot instead of compounding on the previous move.
     */
    final Matrix matrix = new Matrix();
    final Matrix savedMatrix = new Matrix();
    final PointF startPoint = new PointF();
    final PointF midPoint = new PointF();
    /**
     * Finger spacing captured when the second finger goes down; it is the divisor for every zoom
     * step of that gesture.
     */
    float oldDist = 1f;
    /**
     * One of NONE, DRAG or ZOOM, switched by the touch listeners; ACTION_MOVE only acts in DRAG or
     * ZOOM.
     */
    int mode = NONE;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        f = new Funciones(context);
        // With no app id or a zero account id, the activity redirects to Main and finishes.
        // super.onCreate is still called before returning because Android throws if an activity
        // skips it.
        if (App.getID() == 0 || f.Cuenta.getId()==0) {
            startActivity(new Intent(context, Main.class));
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        cuenta = f.Cuenta;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idproductofoto = extras.getLong("idproductofoto");
        }

        // Read after the extras, so a restored id overrides the one from the launching intent.
        if (savedInstanceState != null) {
            idproductofoto = savedInstanceState.getLong("idproductofoto");
        }

        foto = new ProductosFotos(context, f, cuenta, idproductofoto);
        f.ActionBar(foto.getProducto().getNombre());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pictureviewer);

        img = findViewById(R.id.imgPictureViewer);
        linearLayoutMiniaturas = findViewById(R.id.linearLayoutMiniaturas);
        horizontal = findViewById(R.id.horizontal);
        // The screen size in pixels bounds how large the local bitmap is decoded.
        outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Must run after img and outMetrics are assigned, since getLoadPicture reads both.
        getLoadPicture(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and drops any dialog still held, so it is not left attached to a destroyed
        // window.
        if (f != null) {
            if (f.dialog != null) {
                f.dialog.cancel();
                f.dialog.dismiss();
                f.dialog = null;
            }
        }

    }

    @Override
    public void onLowMemory() {
        // Reloads the photo with a fixed 1024x768 bound instead of the screen size. Only the
        // local-file branch uses ancho and alto; the Picasso branch ignores them.
        f.MensajeCorto(context, R.string.ErrorLowMemoryFoto);
        getLoadPicture(true);
    }

    /**
     * Loads the main photo and, once it is shown, installs the drag and zoom touch listener. Any
     * exception is logged instead of crashing the activity.
     */
    private void getLoadPicture(boolean isLoadLowMemory) {
        try {
            int ancho = outMetrics.widthPixels;
            int alto = outMetrics.heightPixels;
            if (isLoadLowMemory) {
                ancho = 1024;
                alto = 768;
            }
            if (!f.DescargarImagen) {
                // A null matrix resets img to identity, so a previous pan or zoom does not apply
                // to the placeholder.
                img.setImageMatrix(null);
                String uriWeb = foto.getUrlWeb(idproductofoto);
                // The touch listener is attached only in onSuccess, so the loading and error
                // drawables cannot be dragged or zoomed.
                Picasso.get().load(uriWeb).placeholder(R.drawable.loading).
                        error(R.drawable.nophoto).into(img, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onSuccess: getMeasuredHeight: " + img.getMeasuredHeight() + ", getMaxHeight: " +
                                img.getMaxHeight() + ", getHeight: " + img.getHeight());
                        img.setImageMatrix(matrix);
                        img.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Calling performClick keeps accessibility click handling working
                                // for a view that consumes touches.
                                v.performClick();
                                ImageView view = (ImageView) v;
                                // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and
                                // POINTER_UP match whichever finger caused them.
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    // First finger down snapshots the matrix and start point and
                                    // begins a drag.
                                    case MotionEvent.ACTION_DOWN:
                                        savedMatrix.set(matrix);
                                        startPoint.set(event.getX(), event.getY());
                                        mode = DRAG;
                                        break;
                                    // Lifting any finger ends the gesture. A finger that stays
                                    // down does nothing until all fingers lift and a new
                                    // ACTION_DOWN arrives.
                                    case MotionEvent.ACTION_POINTER_UP:
                                    case MotionEvent.ACTION_UP:
                                        mode = NONE;
                                        break;
                                    // Zoom starts only if the two fingers are more than 10 px
                                    // apart. This keeps oldDist well away from zero before it is
                                    // used as a divisor.
                                    case MotionEvent.ACTION_POINTER_DOWN:
                                        oldDist = spacing(event);
                                        if (oldDist > 10f) {
                                            savedMatrix.set(matrix);
                                            midPoint(midPoint, event);
                                            mode = ZOOM;
                                        }
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        if (mode == DRAG) {
                                            Log.d(TAG, "onTouch: X: " +
                                                    (event.getX() - startPoint.x) + ", Y: " + (event.getY() - startPoint.y));

                                            // Translates by the total offset from the start point
                                            // applied to the snapshot. For example, down at
                                            // (100,200) and now at (130,180) gives (30,-20),
                                            // however many moves came in between.
                                            matrix.set(savedMatrix);
                                            matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                                        } else if (mode == ZOOM) {
                                            float newDist = spacing(event);
                                            if (newDist > 10f) {
                                                matrix.set(savedMatrix);
                                                // The scale is the ratio to the starting spacing,
                                                // applied about the initial midpoint: fingers 100 px
                                                // apart that are now 150 px apart give 1.5x.
                                                float sc = newDist / oldDist;
                                                matrix.postScale(sc, sc, midPoint.x, midPoint.y);
                                            }
                                        }
                                        break;
                                }
                                // Applied on every event, including ones that leave the mode at
                                // NONE.
                                view.setImageMatrix(matrix);
                                // Returning true keeps the view receiving the rest of the gesture,
                                // including later pointers.
                                return true; // indicate event was handled
                            }

                            // Straight-line distance between pointers 0 and 1, so it needs two
                            // pointers; it is only called on POINTER_DOWN and while zooming.
                            // Points (0,0) and (30,40) give 50.
                            private float spacing(MotionEvent event) {
                                float x = event.getX(0) - event.getX(1);
                                float y = event.getY(0) - event.getY(1);
                                return (float) Math.sqrt(x * x + y * y);
                            }

                            // Writes the average of the two pointers into the given PointF, so the
                            // midPoint field is reused. Points (0,0) and (30,40) give (15,20).
                            private void midPoint(PointF point, MotionEvent event) {
                                float x = event.getX(0) + event.getX(1);
                                float y = event.getY(0) + event.getY(1);
                                point.set(x / 2, y / 2);
                            }
                        });
                    }

                    // Picasso already shows nophoto through error(), and no touch listener is
                    // attached on this path.
                    @Override
                    public void onError(Exception e) {

                    }
                });
            } else {
                // foto.getUrl() is treated as a local file path here.
                File f2 = new File(foto.getUrl());
                if (f2.exists()) {
                    // The decoded bitmap is bounded by ancho and alto, which are the screen size
                    // or 1024x768 after a low-memory warning.
                    Bitmap bm = f.DecodeFile(f2, ancho, alto);
                    img.setImageBitmap(bm);
                    img.setImageMatrix(matrix);
                    // Same gesture logic as the Picasso branch; any change to one listener has to
                    // be repeated in the other.
                    img.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            v.performClick();
                            ImageView view = (ImageView) v;
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_DOWN:
                                    savedMatrix.set(matrix);
                                    startPoint.set(event.getX(), event.getY());
                                    mode = DRAG;
                                    break;
                                case MotionEvent.ACTION_POINTER_UP:
                                case MotionEvent.ACTION_UP:
                                    mode = NONE;
                                    break;
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    oldDist = spacing(event);
                                    if (oldDist > 10f) {
                                        savedMatrix.set(matrix);
                                        midPoint(midPoint, event);
                                        mode = ZOOM;
                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    if (mode == DRAG) {
                                        matrix.set(savedMatrix);
                                        matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                                    } else if (mode == ZOOM) {
                                        float newDist = spacing(event);
                                        if (newDist > 10f) {
                                            matrix.set(savedMatrix);
                                            float sc = newDist / oldDist;
                                            matrix.postScale(sc, sc, midPoint.x, midPoint.y);
                                        }
                                    }
                                    break;
                            }
                            view.setImageMatrix(matrix);
                            return true; // indicate event was handled
                        }

                        private float spacing(MotionEvent event) {
                            float x = event.getX(0) - event.getX(1);
                            float y = event.getY(0) - event.getY(1);
                            return (float) Math.sqrt(x * x + y * y);
                        }

                        private void midPoint(PointF point, MotionEvent event) {
                            float x = event.getX(0) + event.getX(1);
                            float y = event.getY(0) + event.getY(1);
                            point.set(x / 2, y / 2);
                        }
                    });
                } else {
                    // A missing file shows nophoto and leaves img without a touch listener.
                    img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.nophoto, null));
                }
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where the saved value takes precedence over the intent extra.
        outState.putLong("idproductofoto", idproductofoto);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Runs after onCreate and state restore, when foto and the layout views are already
        // assigned.
        super.onPostCreate(savedInstanceState);
        List<ProductosFotos> lstfotos = foto.getProducto().getFotos(false);
        // The local thumbnail strip is shown only when there are at least two photos; a single
        // photo needs no strip.
        if (lstfotos.size() > 1 && f.DescargarImagen) {
            horizontal.setVisibility(View.VISIBLE);
            linearLayoutMiniaturas.setVisibility(View.VISIBLE);
            for (final ProductosFotos pf : lstfotos) {
                // The {file} placeholder in the string resource is replaced by the product name to
                // form each thumbnail's accessibility description.
                String strInfo = getString(R.string.AmpliarFoto).replace("{file}", pf.getProducto().getNombre());
                final ImageView imgMiniaturas = new ImageView(context);
                imgMiniaturas.setAdjustViewBounds(true);
                imgMiniaturas.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.botones, null));
                imgMiniaturas.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgMiniaturas.setContentDescription(strInfo);
                ViewGroup.MarginLayoutParams params = f.paramswrap(0, 0, 10, 0);
                imgMiniaturas.setLayoutParams(params);
                if (f.DescargarImagen) {
                    File fileminiatura = new File(pf.getUrlThumb());
                    // A tap decodes the full file at screen size, resets the zoom to 1.5x, and
                    // tags img with the photo id. Failures are logged and leave the current image
                    // in place.
                    imgMiniaturas.setOnClickListener(v -> {
                        try {
                            final File file = new File(pf.getUrl());
                            final Bitmap bitmap = f.DecodeFile(file, outMetrics.widthPixels, outMetrics.heightPixels);
                            matrix.reset();
                            matrix.postScale(1.5f, 1.5f);
                            img.setTag(pf.getIdProductoFoto());
                            img.setImageMatrix(matrix);
                            img.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            Funciones.CrashlyticsLogException(e);
                        }
                    });
                    // Posting defers decoding each thumbnail to the view's message queue, so it
                    // happens after this loop finishes rather than inside it.
                    imgMiniaturas.post(() -> imgMiniaturas.setImageDrawable(f.DecodeFileToDrawable(fileminiatura)));
                } else {
                    imgMiniaturas.setOnClickListener(null);
                    img.setImageMatrix(null);
                    Picasso.get().load(pf.getUrlWeb(FotoSize.Foto))
                            .placeholder(R.drawable.loading).into(imgMiniaturas, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            imgMiniaturas.setOnClickListener(v -> {
                                matrix.reset();
                                matrix.postScale(1.5f, 1.5f);
                                img.setTag(pf.getIdProductoFoto());
                                img.setImageMatrix(matrix);
                                Picasso.get().load(pf.getUrlWeb(outMetrics.widthPixels,
                                        outMetrics.heightPixels)).placeholder(R.drawable.loading).into(img);
                            });
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
                linearLayoutMiniaturas.addView(imgMiniaturas, f.params(150.0F, 150.0F));
            }
        } else {
            if (!f.DescargarImagen) {
                // HandlerFotos uses the implicit Handler() constructor, which binds it to the
                // current thread's Looper, so handleMessage runs on the UI thread that creates it
                // here.
                final HandlerFotos handlerFotos = new HandlerFotos(context, f, cuenta, linearLayoutMiniaturas, img);
                // The network request runs on a worker thread because Android forbids network
                // access on the main thread. The Looper prepared here is quit at the end.
                new Thread(() -> {
                    Looper.prepare();
                    Bundle bundle = new Bundle();
                    Message msg = handlerFotos.obtainMessage();
                    HttpsURLConnection urlConnection;
                    BufferedReader in = null;
                    try {
                        // Asks the account's server for this photo's list, passing idpf and the
                        // API key from resources. The reply is read as JSON with a "fotos" array.
                        String url = cuenta.getUrl() + "/ajax.aspx?type=productos_urlfoto&idpf=" + idproductofoto +
                                "&dortalia_api_key=" + context.getString(R.string.dortalia_api_key);

                        URL mURL = new URL(url);
                        urlConnection = f.getUrlConnection(mURL);
                        in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        StringBuilder result = new StringBuilder();
                        String inputLine;
                        // Lines are joined without separators, which leaves a JSON body parseable.
                        while ((inputLine = in.readLine()) != null)
                            result.append(inputLine);

                        bundle.putString("json", result.toString());
                    } catch (Exception e) {
                        Funciones.CrashlyticsLogException(e);
                        bundle.putBoolean("error", true);
                        bundle.putString("errormsg", Log.getStackTraceString(e));
                    } finally {
                        // Closes the reader whether or not the request succeeded; a failure to
                        // close is only logged.
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            Funciones.CrashlyticsLogException(e);
                            e.printStackTrace();
                        }
                    }
                    // The message is sent in both the success and the failure case, so the handler
                    // always gets one result.
                    msg.setData(bundle);
                    handlerFotos.sendMessage(msg);
                    Looper myLooper;
                    // Ends the Looper prepared at the top of this thread.
                    myLooper = Looper.myLooper();
                    if(myLooper!=null)
                        myLooper.quit();
                }).start();

            } else {
                linearLayoutMiniaturas.setVisibility(View.GONE);
                horizontal.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        f.getCuentaSeleccionada();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still returns false.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes explicitly and then still passes the key to the default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    public static class HandlerFotos extends Handler {
        final Context context;
        final Funciones f;
        final Cuentas cuenta;
        final LinearLayout layoutMiniatura;
        final ImageView imageView;

        HandlerFotos(Context context, Funciones f, Cuentas cuenta, LinearLayout layoutMiniatura, ImageView imageView) {
            this.context = context;
            this.f = f;
            this.cuenta = cuenta;
            this.layoutMiniatura = layoutMiniatura;
            this.imageView = imageView;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            if (bundle != null) {
                try {
                    String response = bundle.getString("json");
                    // A null "json" means the worker failed, so nothing changes.
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray fotos = jsonObject.getJSONArray("fotos");
                        String url = cuenta.getUrl();
                        // With one photo or none the strip is hidden; only layoutMiniatura's
                        // visibility is set here, not the scroll view's.
                        if (fotos.length() > 1) {
                            layoutMiniatura.setVisibility(View.VISIBLE);
                            for (int i = 0; fotos.length() > i; i++) {
                                JSONObject jsonFoto = fotos.getJSONObject(i);
                                final long idproductofoto = jsonFoto.getLong("idproductofoto");
                                // Both paths in the reply are relative and are prefixed with the
                                // account's base URL.
                                final String urlcatalogo = url + jsonFoto.getString("urlcatalogo");
                                final String urlIcono = url + jsonFoto.getString("urlicono");
                                @SuppressWarnings("SpellCheckingInspection") final ImageView img = new ImageView(context);
                                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                img.setAdjustViewBounds(true);
                                img.setContentDescription("");
                                ViewGroup.MarginLayoutParams params = f.paramswrap(0, 0, 10, 0);
                                img.setLayoutParams(params);
                                // stableKey gives Picasso a cache key built from the subdomain and
                                // photo id rather than the URL. For subdomain "shop" and id 42 the
                                // key is "shop-icono-42", so icon and full photo are cached under
                                // separate keys.
                                Picasso.get().load(urlIcono).stableKey(cuenta.getSubDominio() + "-icono-" + idproductofoto)
                                        .error(R.drawable.nophoto).placeholder(R.drawable.loading)
                                        .into(img, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                // A tap is wired only after the icon loads. It loads
                                                // the catalog image into the main view and tags it
                                                // with the photo id on success, or with an empty
                                                // string on failure.
                                                img.setOnClickListener(v -> Picasso.get()
                                                        .load(urlcatalogo)
                                                        .stableKey(cuenta.getSubDominio() + "-foto-" + idproductofoto)
                                                        .placeholder(R.drawable.loading).into(imageView, new com.squareup.picasso.Callback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                imageView.setTag(idproductofoto);
                                                            }

                                                            @Override
                                                            public void onError(Exception e) {
                                                                imageView.setTag("");
                                                            }
                                                        }));
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                // A failed icon loses its click handler and also
                                                // replaces the main image with nophoto.
                                                img.setOnClickListener(null);
                                                imageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                                                        R.drawable.nophoto, null));
                                            }
                                        });
                                layoutMiniatura.addView(img, f.params(150.0F, 150.0F));
                            }
                        } else {
                            layoutMiniatura.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is logged and leaves the strip as it was.
                    Funciones.CrashlyticsLogException(e);
                }
            }
        }
    }
}
