/*
 * Fetches a product's photo list from the account's server and shows it, and keeps the local photo
 * records (tables productos_fotos and productos_fotos_desktop) and their image files in step. The
 * two online loaders read the JSON on a new worker thread and post Messages to a HandlerFotos
 * built on the calling thread, so every view change runs on that thread. getLoadFotosOnline posts
 * the raw JSON once for a main view plus a thumbnail strip; getFotosOnline parses it and posts one
 * message per photo for a main view plus a counter text. The database methods work per account
 * through cuenta.getSubDominio(). DeleteImageFromDesktop treats the desktop table as the set of
 * photos to keep, and Datos fills the public fields that the getters and getUrlWeb overloads read.
 */
package net.dortalia.android.funciones;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.dortalia.android.PictureViewer;
import net.dortalia.android.R;
import net.dortalia.android.enumeradores.FotoSize;
import net.dortalia.android.json.JsonProductosFotos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductosFotos {

    /**
     * Url and UrlThumb are local file paths under f.PathIMG, not web addresses, set by Datos and
     * left empty when no row matches.
     */
    public String Url = "";
    public String UrlThumb = "";
    /**
     * These ids and Version stay at their defaults until getDatos finds a row; the id-based
     * getUrlWeb overloads and getProducto read them as they stand.
     */
    public long IdProducto = 0;
    public long IdProductoFoto = 0;
    public long Version = 0;
    private final Funciones f;
    private final Context context;
    private final Productos producto;
    private final Cuentas cuenta;
    private HandlerFotos handlerFotos;

    /**
     * Loads nothing: the public fields keep their defaults until getDatos is called.
     */
    public ProductosFotos(Context context, Funciones f, Cuentas cuenta) {
        this.context = context;
        this.cuenta = cuenta;
        this.f = f;
        producto = new Productos(context, f, cuenta);
    }

    /**
     * Loads the row at once; when no row matches, Datos resets IdProductoFoto to 0 so getExiste
     * returns false, but if the query throws the given id is kept.
     */
    public ProductosFotos(Context context, Funciones f, Cuentas cuenta, long idProductoFoto) {
        this.context = context;
        this.f = f;
        this.cuenta = cuenta;
        this.IdProductoFoto = idProductoFoto;
        this.producto = new Productos(context, f, cuenta);
        getDatos(idProductoFoto);
    }

    /**
     * Thumbnail-strip mode: the strip is hidden and the main image cleared before the request, so
     * a slow reply never shows the previous product's pictures. The worker only downloads text and
     * leaves all parsing and Picasso calls to HandlerFotos.handleMessage.
     */
    public void getLoadFotosOnline(Activity activity, long idFoto, ImageView imageView, LinearLayout linearLayoutMiniatura) {
        if (linearLayoutMiniatura != null)
            linearLayoutMiniatura.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        // Handler's no-argument constructor binds to the current thread's Looper, so this method
        // must be called from a thread that has one, normally the UI thread, and handleMessage
        // runs there.
        HandlerFotos handlerFotos = new HandlerFotos(activity, f, cuenta, imageView, linearLayoutMiniatura);
        this.handlerFotos = handlerFotos;
        new Thread(() -> {
            // The worker gets its own Looper, which is never looped and is quit at the end. Each
            // call starts a new thread, so prepare is never called twice on the same one.
            Looper.prepare();
            Bundle bundle = new Bundle();
            Message message = handlerFotos.obtainMessage();
            BufferedReader reader = null;
            String strUrl = cuenta.getUrl();
            try {
                // With an empty account URL no request is made and the bundle holds no "json" key,
                // so the handler draws nothing and the view stays cleared.
                if (!f.EsVacio(strUrl)) {
                    strUrl = strUrl + "/ajax.aspx?type=productos_urlfoto&id=" + idFoto + "&dortalia_api_key=" + context.getString(R.string.dortalia_api_key);
                    HttpsURLConnection urlConnection = f.getUrlConnection(new URL(strUrl));
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer buffer = new StringBuffer();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    // Lines are joined without separators, which leaves the JSON text valid
                    // because line breaks between JSON tokens are only whitespace.
                    bundle.putString("json", buffer.toString());
                }
            } catch (Exception e) {
                Funciones.CrashlyticsLogException(e);
                // In this mode the handler only reads "json", so a failed request just leaves the
                // view empty; the stack trace goes to the crash log.
                bundle.putBoolean("error", true);
                bundle.putString("errormsg", Log.getStackTraceString(e));
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Funciones.CrashlyticsLogException(e);
                        e.printStackTrace();
                    }
                }
            }
            message.setData(bundle);
            handlerFotos.sendMessage(message);
            // Quitting the prepared Looper lets its message queue be released once the single
            // reply has been posted.
            Looper looper = Looper.myLooper();
            if (looper != null)
                looper.quit();
        }).start();
    }

    /**
     * Per-photo mode: parsing happens on the worker, and each photo reaches the handler as its own
     * message, so the handler draws the first one as soon as it arrives.
     */
    public void getFotosOnline(Activity activity, long idFoto, ImageView imageView, AppCompatTextView txtCatalogoProductoPhotosLibrary) {
        imageView.setImageDrawable(null);
        HandlerFotos handlerFotos = new HandlerFotos(activity, f, cuenta, imageView, txtCatalogoProductoPhotosLibrary);
        this.handlerFotos = handlerFotos;
        // The view remembers its latest load, so a late reply for a product shown before is dropped.
        imageView.setTag(R.id.imgCatalogoProductoFoto, handlerFotos);
        new Thread(() -> {
            Looper.prepare();
            String strUrl;
            String json;
            BufferedReader reader = null;
            try {
                strUrl = cuenta.getUrl();
                String urlAjax = strUrl + "/ajax.aspx?type=productos_urlfoto&id=" + idFoto + "&dortalia_api_key=" + context.getString(R.string.dortalia_api_key);
                HttpsURLConnection urlConnection = f.getUrlConnection(new URL(urlAjax));
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                json = buffer.toString();
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("fotos");
                if (jsonArray.length() > 0) {
                    int size = jsonArray.length();
                    // Each relative address from the server is prefixed with the account URL, so
                    // urlfoto, urlicono and urlcatalogo are absolute when they reach the handler.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObjectFotos = jsonArray.getJSONObject(i);
                        JsonProductosFotos.fotos fotos = new JsonProductosFotos.fotos();
                        fotos.idproductofoto = jsonObjectFotos.getLong("idproductofoto");
                        fotos.urlcatalogo = strUrl + jsonObjectFotos.getString("urlcatalogo");
                        fotos.urlfoto = strUrl + jsonObjectFotos.getString("urlfoto");
                        fotos.urlicono = strUrl + jsonObjectFotos.getString("urlicono");
                        Message message = handlerFotos.obtainMessage();
                        Bundle bundle = new Bundle();
                        // "i" is the photo's position and "size" the total. The handler loads the
                        // main image only for i == 0 and uses size for the counter text.
                        bundle.putInt("i", i);
                        bundle.putInt("size", size);
                        message.setData(bundle);
                        message.obj = fotos;
                        handlerFotos.sendMessage(message);
                    }
                } else {
                    // With no photos one message still goes out, with an unfilled fotos object and
                    // no data. Message.getData creates an empty bundle, so the handler reads i as
                    // 0 and size as 0 and hides the counter text.
                    JsonProductosFotos.fotos fotos = new JsonProductosFotos.fotos();
                    Message message = handlerFotos.obtainMessage();
                    message.obj = fotos;
                    handlerFotos.sendMessage(message);
                }
            } catch (Exception e) {
                Funciones.CrashlyticsLogException(e);
                // This message sets "error" but carries no obj, so the handler's instanceof check
                // skips it.
                Bundle bundle = new Bundle();
                bundle.putBoolean("error", true);
                bundle.putString("errormsg", Log.getStackTraceString(e));
                Message message = handlerFotos.obtainMessage();
                message.setData(bundle);
                handlerFotos.sendMessage(message);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        Funciones.CrashlyticsLogException(e);
                        e.printStackTrace();
                    }
                }
            }
            Looper looper = Looper.myLooper();
            if (looper != null)
                looper.quit();
        }).start();
    }

    /**
     * Builds a catalogue-size image address from the photo id alone, with product id 0, and puts
     * FotoSize.Catalogo through its toString as is.
     */
    public String getUrlWeb(long idProductoFoto) {
        return cuenta.getUrl() + "/image.aspx?id=0" + "&idpf=" + idProductoFoto + "&f=" + FotoSize.Catalogo;
    }

    /**
     * Same catalogue address, built from the loaded IdProducto and IdProductoFoto, plus a
     * requested width and height; with both ids still 0 it asks for id=0&idpf=0.
     */
    public String getUrlWeb(int w, int h) {
        return cuenta.getUrl() + "/image.aspx?id=" + IdProducto + "&idpf=" + IdProductoFoto + "&f=" + FotoSize.Catalogo + "&w=" + w + "&h=" + h;
    }

    /**
     * Unlike the other overloads, the size name is lowercased with the default locale.
     */
    public String getUrlWeb(FotoSize foto) {
        return cuenta.getUrl() + "/image.aspx?id=" + IdProducto + "&idpf=" + IdProductoFoto + "&f=" + foto.toString().toLowerCase();
    }

    public String getUrl() {
        return Url;
    }

    public String getUrlThumb() {
        return UrlThumb;
    }

    public long getIdProductoFoto() {
        return IdProductoFoto;
    }

    /**
     * Re-reads the product from the database on each call, so the result follows the IdProducto of
     * the latest getDatos, or 0 when nothing was found.
     */
    public Productos getProducto() {
        this.producto.getDatos(IdProducto);
        return this.producto;
    }

    public long getVersion() {
        return Version;
    }

    /**
     * Datos reads columns by name: subdominio, idproductofoto, idproducto, version. The column
     * order created in RepairDataBaseFoto therefore does not matter.
     */
    public void getDatos(long idProductoFoto) {
        Datos("Select * from productos_fotos where subdominio=? and idproductofoto=?", new String[]{cuenta.getSubDominio(), String.valueOf(idProductoFoto)});
    }

    /**
     * True only while IdProductoFoto is positive, which after getDatos means a matching row was
     * found.
     */
    public boolean getExiste() {
        return IdProductoFoto > 0;
    }

    /**
     * Changes only the version of an existing row; with no matching row nothing happens, and
     * database errors go to the crash log instead of the caller.
     */
    public void Update(int idProductoFoto, int version) {
        try {
            Conexion setupPrincipalConexion = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = setupPrincipalConexion.getWritableDatabase();
            db.execSQL("update productos_fotos set version=? where subdominio=? and idproductofoto=?", setupPrincipalConexion.setParams(String.valueOf(version), cuenta.getSubDominio(), String.valueOf(idProductoFoto)));
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Inserts without checking for an existing row; the table as RepairDataBaseFoto creates it has
     * no key, so calling Add twice for the same photo stores two rows.
     */
    public void Add(int idProductoFoto, int idProducto, int version) {
        try {
            Conexion setupPrincipalConexion = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = setupPrincipalConexion.getWritableDatabase();
            db.execSQL("insert into productos_fotos (subdominio,idproductofoto,idproducto,version) values (?,?,?,?)", setupPrincipalConexion.setParams(cuenta.getSubDominio(), String.valueOf(idProductoFoto), String.valueOf(idProducto), String.valueOf(version)));
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Clears only this account's desktop rows. Until the photos to keep are re-added with
     * AddDesktop, DeleteImageFromDesktop will see every local photo of the account as absent and
     * delete it.
     */
    public void LimpiarTableDesktop() {
        try {
            Conexion setupPrincipalConexion = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = setupPrincipalConexion.getWritableDatabase();
            db.execSQL("Delete from productos_fotos_desktop where subdominio=?", setupPrincipalConexion.setParams(cuenta.getSubDominio()));
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Update-or-insert in two steps: a read looks up the row, then one write either changes its
     * version or inserts a new row. An update keeps the stored idproducto, so the idProducto
     * argument only matters on insert.
     */
    public void AddDesktop(int idProductoFoto, int idProducto, int version) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            Conexion setupPrincipalConexion = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = setupPrincipalConexion.getReadableDatabase();
            cursor = db.rawQuery("Select * from productos_fotos_desktop where subdominio=? and idproductofoto=?", setupPrincipalConexion.setParams(cuenta.getSubDominio(), String.valueOf(idProductoFoto)));
            // moveToFirst is true only when at least one row matched.
            exists = cursor.moveToFirst();
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // If the lookup threw, exists is still false and the photo is inserted, which can
        // duplicate a row the failed read did not see.
        try {
            Conexion setupPrincipalConexion = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = setupPrincipalConexion.getWritableDatabase();
            if (exists)
                db.execSQL("update productos_fotos_desktop set version=? where subdominio=? and idproductofoto=?", setupPrincipalConexion.setParams(String.valueOf(version), cuenta.getSubDominio(), String.valueOf(idProductoFoto)));
            else
                db.execSQL("insert into productos_fotos_desktop (subdominio,idproductofoto,idproducto,version) values (?,?,?,?)", setupPrincipalConexion.setParams(cuenta.getSubDominio(), String.valueOf(idProductoFoto), String.valueOf(idProducto), String.valueOf(version)));
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Decides whether the account has disappeared: isEmpty is true only when the read succeeds and
     * cuentas has no row for this subdominio. If the database is locked by this thread or the read
     * throws, isEmpty stays false and no files are deleted.
     */
    public void DeleteImages(int res, String subdominio) {
        boolean isEmpty = false;
        Cursor cursor = null;
        try {
            Conexion conn = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = conn.getReadableDatabase();
            if (!db.isDbLockedByCurrentThread()) {
                cursor = db.rawQuery("select * from cuentas where subdominio=?", conn.setParams(subdominio));
                if (!cursor.moveToFirst()) {
                    isEmpty = true;
                }
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        DeleteImages(res, subdominio, isEmpty);
    }

    /**
     * Resets the photo records when the account is gone (isEmpty) or has image downloading turned
     * off, and deletes the image files only when the account is gone. res is the message resource
     * shown after a deletion; 0 shows none.
     */
    public void DeleteImages(int res, String subdominio, boolean isEmpty) {
        Boolean bBorro = false, descartar = false;
        Cursor cursor = null;
        try {
            Conexion conn = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = conn.getReadableDatabase();
            if (!db.isDbLockedByCurrentThread()) {
                // Once the backticks are stripped, the subquery matches a configuraciones row
                // whose config, with "image_download_" removed, equals the account's id. For id 7
                // the key "image_download_7" is looked up; with no such row ifnull yields 'true'.
                cursor = db.rawQuery("select ifnull((select valor from configuraciones where `replace(config,'image_download_','')`=cu.id),'true') as valor from cuentas cu where cu.subdominio=?".replace("`", ""), conn.setParams(subdominio));
                // Without rows nothing is discarded
                Boolean useImageDownload = true;
                if (cursor.moveToFirst()) {
                    useImageDownload = false;
                    do {
                        // One row comes back per matching cuentas row; a single "true", in any
                        // case, keeps downloading on. With every row "false", for example,
                        // descartar becomes true.
                        if (cursor.getString(0).equalsIgnoreCase("true")) {
                            useImageDownload = true;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                if (!useImageDownload)
                    descartar = true;
            }
            // version=0 on every photo of the subdominio and an empty desktop table. When only
            // downloading is off, the files on disk stay.
            if (isEmpty || descartar) {
                db = conn.getWritableDatabase();
                db.execSQL("update productos_fotos set version=0 where subdominio=?", conn.setParams(subdominio));
                db.execSQL("delete from productos_fotos_desktop where subdominio=?", conn.setParams(subdominio));
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Files go only when the account no longer exists; the disabled-download case never
        // reaches this block.
        if (isEmpty) {
            try {
                File file = new File(f.PathIMG);
                // The match uses the subdominio followed by "_" as a prefix, ignoring case.
                String[] filesCatalogo = file.list((dir, name) -> (name.toLowerCase(Locale.ROOT).startsWith(subdominio.toLowerCase(Locale.ROOT) + "_")));
                if (filesCatalogo != null) {
                    for (String item : filesCatalogo) {
                        // Every one of these files is deleted but the logo, for example
                        // "demo_logo" for "demo".
                        if (!item.toLowerCase(Locale.ROOT).contains(subdominio.toLowerCase(Locale.ROOT) + "_logo")) {
                            if (new File(f.PathIMG + item).delete()) {
                                bBorro = true;
                            }
                        }
                    }
                }
                // The message is shown only when at least one file was actually deleted and a
                // resource was given.
                if (bBorro && res != 0)
                    f.MensajeCorto(context, res);
            } catch (Exception e) {
                Funciones.CrashlyticsLogException(e);
            }
        }
    }

    /**
     * Deletes the local files and productos_fotos rows of this account's photos that have no
     * matching productos_fotos_desktop row. The files go first, then the rows, so each row still
     * names its file while the paths are built.
     */
    public void DeleteImageFromDesktop() {
        List<String> deletedIds = new ArrayList<String>();
        String sd = cuenta.getSubDominio();
        Cursor cursor = null;
        try {
            // Obtener los IDs de imágenes a borrar
            Conexion conn = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = conn.getReadableDatabase();
            // Left join plus "is null" keeps only photos with no desktop row for the same
            // subdominio, i.e. those to discard.
            cursor = db.rawQuery("Select pf.subdominio, pf.idproductofoto from productos_fotos pf left join productos_fotos_desktop pfd on pf.idproductofoto=pfd.idproductofoto and pf.subdominio=pfd.subdominio where pf.subdominio=? and pfd.idproductofoto is null", conn.setParams(sd));

            // Iterar sobre los resultados
            if (cursor.moveToFirst()) {
                do {
                    // Paths follow the naming in Datos: for subdominio "demo" and photo 34,
                    // PathIMG + "demo_34.jpg" and PathIMG + "demo_thumb_34.jpg".
                    String imagePath = f.PathIMG + cursor.getString(0) + "_" + cursor.getString(1) + ".jpg";
                    String imageThumbPath = f.PathIMG + cursor.getString(0) + "_thumb_" + cursor.getString(1) + ".jpg";

                    // Intentar borrar archivos thumb
                    File imageThumbnail = new File(imageThumbPath);
                    if (imageThumbnail.exists()) {
                        Log.d("BORRADO", "DeleteImageFromDesktop: " + imageThumbnail.delete());
                    }

                    // Intentar borrar archivos principales
                    File fotoFile = new File(imagePath);
                    // An id is recorded only when its main file existed and was deleted; the
                    // thumbnail's delete result is only logged.
                    if (fotoFile.exists() && fotoFile.delete()) {
                        deletedIds.add(cursor.getString(1));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);

        } finally {
            // Siempre cerramos el cursor, incluso si ocurre un error
            if (cursor != null) {
                cursor.close();
            }
        }

        // Borrar los registros de las imágenes eliminadas
        try {
            Conexion conn = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = conn.getWritableDatabase();

            // Removes the rows whose main file was just deleted, one statement per id.
            for (String id : deletedIds) {
                String query = "delete from productos_fotos where subdominio=? and idproductofoto=?";
                db.execSQL(query, conn.setParams(sd, id));
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }

        // Borrar los registros de productos_fotos que no existen en desktop
        try {
            Conexion conn = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = conn.getWritableDatabase();

            // Consulta que borra todos los registros no necesarios en productos_fotos
            String query = "delete from productos_fotos " +
                    "where subdominio=? and idproductofoto in (" +
                    "select pf.idproductofoto " +
                    "from productos_fotos pf " +
                    "left join productos_fotos_desktop pd on pf.idproductofoto = pd.idproductofoto and pf.subdominio = pd.subdominio " +
                    "where pf.subdominio=? and pd.idproductofoto is null" +
                    ")";
            // This query applies only to the current account.
            db.execSQL(query, conn.setParams(sd, sd));
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Fills the public fields from the first row of the query. With no row every field is reset to
     * 0 or empty; if the query throws, the fields keep whatever they held before.
     */
    private void Datos(String query, String[] parms) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = BaseDatos.GetSetupConexion(context).getReadableDatabase();
            cursor = db.rawQuery(query, parms);
            if (cursor.moveToFirst()) {
                String subDominio = cursor.getString(cursor.getColumnIndexOrThrow("subdominio"));
                // Both ids are read with getInt, so values beyond the int range come back
                // truncated; version uses getLong.
                IdProductoFoto = cursor.getInt(cursor.getColumnIndexOrThrow("idproductofoto"));
                IdProducto = cursor.getInt(cursor.getColumnIndexOrThrow("idproducto"));
                Version = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
                // File paths are derived, not stored: subdominio "demo" and photo 34 give PathIMG
                // + "demo_34.jpg" and PathIMG + "demo_thumb_34.jpg".
                Url = f.PathIMG + subDominio + "_" + IdProductoFoto + ".jpg";
                UrlThumb = f.PathIMG + subDominio + "_thumb_" + IdProductoFoto + ".jpg";
            } else {
                IdProducto = 0;
                Url = "";
                UrlThumb = "";
                IdProductoFoto = 0;
                Version = 0;
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Creates both photo tables when they are missing, then adds idproductofoto to a table that
     * exists without it. Each ALTER has its own catch, so a failure on the first table does not
     * stop the check on the second.
     */
    public void RepairDataBaseFoto() {
        Cursor cursor = null;
        try {
            Conexion conn = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = conn.getReadableDatabase();
            String create = "CREATE TABLE IF NOT EXISTS productos_fotos_desktop (";
            create = create + "subdominio TEXT NOT NULL, ";
            create = create + "idproductofoto INTEGER NOT NULL, ";
            create = create + "idproducto INTEGER NOT NULL, ";
            create = create + "version INTEGER DEFAULT 0);";
            db.execSQL(create);
            create = "CREATE TABLE IF NOT EXISTS productos_fotos (";
            create = create + "subdominio TEXT NOT NULL, ";
            create = create + "idproductofoto INTEGER NOT NULL, ";
            create = create + "idproducto INTEGER NOT NULL, ";
            create = create + "version INTEGER DEFAULT 0);";
            db.execSQL(create);

            db = conn.getReadableDatabase();
            cursor = db.rawQuery("PRAGMA table_info(productos_fotos_desktop)", null);
            boolean columnExists = false;
            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Range") String columnName = cursor.getString(1);
                    if (columnName.equals("idproductofoto")) {
                        columnExists = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The added column defaults to 0, so rows already in the table get idproductofoto 0.
            if (!columnExists) {
                try {
                    db.execSQL("ALTER TABLE productos_fotos_desktop ADD COLUMN idproductofoto INTEGER DEFAULT 0");
                } catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                }
            }

            cursor = db.rawQuery("PRAGMA table_info(productos_fotos)", null);
            columnExists = false;
            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Range") String columnName = cursor.getString(1);
                    if (columnName.equals("idproductofoto")) {
                        columnExists = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (!columnExists) {
                try {
                    db.execSQL("ALTER TABLE productos_fotos ADD COLUMN idproductofoto INTEGER DEFAULT 0");
                } catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                }
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Runs on the thread that created it and draws the photos posted by the two loaders. Which
     * constructor was used chooses the mode: a non-null LinearLayout selects the thumbnail-strip
     * mode, otherwise the per-photo mode with the counter text.
     */
    private static class HandlerFotos extends Handler {
        final Activity activity;
        final ImageView imageView;
        private final Funciones f;
        private final Cuentas cuenta;
        AppCompatTextView txtCatalogoProductoPhotosLibrary;
        LinearLayout linearLayoutMiniatura;

        /**
         * Strip mode: txtCatalogoProductoPhotosLibrary stays null.
         */
        HandlerFotos(Activity activity, Funciones f, Cuentas cuenta, ImageView imageView, LinearLayout linearLayoutMiniatura) {
            this.activity = activity;
            this.f = f;
            this.cuenta = cuenta;
            this.imageView = imageView;
            this.linearLayoutMiniatura = linearLayoutMiniatura;
        }

        /**
         * Per-photo mode: linearLayoutMiniatura stays null, which sends every message to the
         * second branch of handleMessage.
         */
        HandlerFotos(Activity activity, Funciones f, Cuentas cuenta, ImageView imageView, AppCompatTextView txtCatalogoProductoPhotosLibrary) {
            this.activity = activity;
            this.f = f;
            this.cuenta = cuenta;
            this.imageView = imageView;
            this.txtCatalogoProductoPhotosLibrary = txtCatalogoProductoPhotosLibrary;
        }

        /**
         * Message.getData never returns null because it creates a bundle when none was set, so the
         * branch is chosen by linearLayoutMiniatura alone.
         */
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.getData() != null && imageView != null && linearLayoutMiniatura != null) {
                Bundle bundle = message.getData();
                if (bundle != null) {
                    String json = bundle.getString("json");
                    try {
                        // Messages without JSON, such as the error message or the reply to an
                        // empty account URL, draw nothing.
                        if (!f.EsVacio(json) && json != null) {
                            JSONObject jsonObject = new JSONObject(json);
                            JSONArray jsonArray = jsonObject.getJSONArray("fotos");
                            String strUrl = cuenta.getUrl();
                            if (linearLayoutMiniatura != null)
                                linearLayoutMiniatura.setVisibility(View.GONE);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectFotos = jsonArray.getJSONObject(i);
                                long idproductofoto = jsonObjectFotos.getLong("idproductofoto");
                                String urlfoto = strUrl + jsonObjectFotos.getString("urlfoto");
                                String urlicono = strUrl + jsonObjectFotos.getString("urlicono");
                                // Only the first photo goes into the main view, and its id is
                                // stored as the view's plain tag for the click handler.
                                if (i == 0) {
                                    imageView.setTag(idproductofoto);
                                    // stableKey makes Picasso cache by subdominio and photo id
                                    // instead of by address, for example "demo-foto-34". The main
                                    // view, thumbnail clicks and the per-photo mode share these
                                    // keys, so one photo is fetched once.
                                    Picasso.get().load(urlfoto).stableKey(cuenta.getSubDominio() + "-foto-" + idproductofoto).placeholder(R.drawable.loading).error(R.drawable.nophoto).into(imageView, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            imageView.setOnClickListener(v -> {
                                                // The id is read from the tag at click time, so
                                                // after a thumbnail click has swapped the picture,
                                                // the viewer opens the photo now shown.
                                                long idProductoFoto = f.FixLong(imageView.getTag().toString());
                                                if (idProductoFoto > 0) {
                                                    Intent intent = new Intent(activity, PictureViewer.class);
                                                    Bundle bundle1 = new Bundle();
                                                    bundle1.putLong("idproductofoto", idProductoFoto);
                                                    intent.putExtras(bundle1);
                                                    activity.startActivity(intent);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            imageView.setOnClickListener(null);
                                        }
                                    });
                                }
                                // The strip appears only with two or more photos, and then every
                                // photo gets a thumbnail, the first one included. Each is 150 by
                                // 150 through f.params.
                                if (jsonArray.length() > 1) {
                                    if (linearLayoutMiniatura != null) {
                                        linearLayoutMiniatura.setVisibility(View.VISIBLE);
                                        ImageView img = new ImageView(activity);
                                        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        img.setAdjustViewBounds(true);
                                        img.setContentDescription("");
                                        img.setLayoutParams(f.paramswrap(0, 0, 10, 0));
                                        Picasso.get().load(urlicono).stableKey(cuenta.getSubDominio() + "-icono-" + idproductofoto).error(R.drawable.nophoto).placeholder(R.drawable.loading).into(img, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                img.setOnClickListener(v -> {
                                                    // Clicking a loaded thumbnail puts its full photo in
                                                    // the main view, and the tag changes only after that
                                                    // load succeeds.
                                                    Picasso.get().load(urlfoto).stableKey(cuenta.getSubDominio() + "-foto-" + idproductofoto).placeholder(R.drawable.loading).into(imageView, new com.squareup.picasso.Callback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    imageView.setTag(idproductofoto);
                                                                }

                                                                @Override
                                                                public void onError(Exception e) {
                                                                    // On failure the tag becomes an empty string and the
                                                                    // error is passed to f.SendMail.
                                                                    f.SendMail(cuenta, e);
                                                                    imageView.setTag("");
                                                                }
                                                            }
                                                    );
                                                });
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                img.setOnClickListener(null);
                                                img.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nophoto, null));
                                            }
                                        });
                                        linearLayoutMiniatura.addView(img, f.params(150.0F, 150.0F));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Funciones.CrashlyticsLogException(e);
                    }
                }
            } else {
                // Per-photo mode. Messages without a fotos obj, such as the error message from
                // getFotosOnline, are ignored, and so are those of a load the view has replaced.
                if (message.obj instanceof JsonProductosFotos.fotos && imageView.getTag(R.id.imgCatalogoProductoFoto) == this) {
                    JsonProductosFotos.fotos fotos = (JsonProductosFotos.fotos) message.obj;
                    if (message.getData() != null) {
                        Bundle bundle = message.getData();
                        // size is 0 for the empty-list message, which hides the counter text and
                        // never shows it again.
                        int size = bundle.getInt("size");
                        if (txtCatalogoProductoPhotosLibrary != null)
                            txtCatalogoProductoPhotosLibrary.setVisibility(View.GONE);
                        long _idproductofoto = fotos.idproductofoto;
                        // Photo messages from getFotosOnline never set "error", so this test
                        // always passes for them.
                        if (!bundle.getBoolean("error")) {
                            // Only the message for position 0 loads the main image and sets the
                            // click targets; later messages only refresh the counter.
                            if (bundle.getInt("i") == 0) {
                                Picasso.get().load(fotos.urlfoto).stableKey(cuenta.getSubDominio() + "-foto-" + fotos.idproductofoto).placeholder(R.drawable.loading).error(R.drawable.nophoto).into(imageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // An id of 0 or less, as in the empty-list object, leaves
                                        // the main view without a click action.
                                        if (fotos.idproductofoto > 0 && imageView != null) {
                                            imageView.setOnClickListener(v -> {
                                                Bundle bundle = new Bundle();
                                                bundle.putLong("idproductofoto", fotos.idproductofoto);
                                                Intent intent = new Intent(activity, PictureViewer.class);
                                                intent.putExtras(bundle);
                                                activity.startActivity(intent);
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        if (imageView != null) {
                                            imageView.setOnClickListener(null);
                                            imageView.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nophoto, null));
                                        }
                                    }
                                });
                                // The counter text opens the viewer on the first photo's id,
                                // captured in _idproductofoto when this message was handled.
                                if (txtCatalogoProductoPhotosLibrary != null) {
                                    txtCatalogoProductoPhotosLibrary.setOnClickListener(v -> {
                                        Bundle bundle1 = new Bundle();
                                        bundle1.putLong("idproductofoto", _idproductofoto);
                                        Intent intent = new Intent(activity, PictureViewer.class);
                                        intent.putExtras(bundle1);
                                        activity.startActivity(intent);
                                    });
                                }
                            }
                        }
                        if (size > 1) {
                            if (txtCatalogoProductoPhotosLibrary != null) {
                                // The text is always built from 1 and the total, e.g. "1/3" for
                                // three photos, and every message with size above 1 sets it again.
                                String mensaje = 1 + "/" + size;
                                txtCatalogoProductoPhotosLibrary.setVisibility(View.VISIBLE);
                                txtCatalogoProductoPhotosLibrary.setText(mensaje);
                            }
                        }
                    }
                }
            }
        }
    }
}
