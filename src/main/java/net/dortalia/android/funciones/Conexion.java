/*
 * Manages the app's local SQLite schema and picks one of two layouts from the database file name.
 * A name containing "setup" gets account, product-photo and configuration tables. Any other
 * non-empty name gets the sales tables built by CreateAccountsTable. The platform calls onCreate
 * for a new file and onUpgrade when the file's stored version is below version_SQL. onUpgrade
 * brings older files forward, and each step is guarded by IF NOT EXISTS or a columnNotExist check,
 * so it is safe to run more than once. Most upgrade steps sit in their own try block, so one
 * failing table or column does not stop the rest.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * SQLiteOpenHelper runs onCreate or onUpgrade lazily, on the first getWritableDatabase or
 * getReadableDatabase call made through an instance, not in the constructor.
 */
public class Conexion extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run the next time each existing file is opened. The body
     * of onUpgrade never looks at the actual oldVersion, so every older file goes through the same
     * full set of guarded steps.
     */
    private final static int version_SQL = 72; // Numero de version SQL,
    private final static String TAG = "Conexion";
    /**
     * Every schema decision reads this value. It must not be null, because onCreate and onUpgrade
     * call toLowerCase and equalsIgnoreCase on it without a null check.
     */
    private final String database_name; // Nombre de base de datos


    public Conexion(Context contexto, String nombre_database) {
        // A null CursorFactory makes SQLite use its default cursor class for queries on this
        // helper.
        super(contexto, nombre_database, null, version_SQL);
        this.database_name = nombre_database;
    }

    /**
     * Returns the varargs array exactly as Java built it. This lets a caller write setParams(a, b)
     * wherever a String[] of selection arguments is expected. If the caller passes an existing
     * array, that same array comes back.
     */
    String[] setParams(String... values) {
        return values;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Locale.ROOT keeps lowercasing independent of the device language. For example,
        // "MySETUP.db" becomes "mysetup.db", so the match is found whatever the letter case and
        // locale.
        if (database_name.toLowerCase(Locale.ROOT).contains("setup")) { // Database Accounts
            // idcuenta, empresa, apellido, nombre, perfil and the flag columns have defaults.
            // subdominio, url, email and pass are NOT NULL with no default, so every insert must
            // supply them. The '0001-01-01' date defaults mark rows that were never dated.
            db.execSQL("CREATE TABLE IF NOT EXISTS cuentas (id INTEGER PRIMARY KEY AUTOINCREMENT,idcuenta INTEGER DEFAULT 0, empresa TEXT DEFAULT '', apellido TEXT DEFAULT '',nombre TEXT DEFAULT '', subdominio TEXT NOT NULL, url TEXT NOT NULL,email TEXT NOT NULL, pass TEXT NOT NULL, perfil TEXT DEFAULT '',iniciada INTEGER DEFAULT 0, sincronizando INTEGER DEFAULT 0,fecha TEXT DEFAULT '0001-01-01', evaluado INTEGER DEFAULT 0,fechacuenta TEXT DEFAULT '0001-01-01', priority INTEGER DEFAULT 0);");
            // Four single-column indexes follow: idcuenta, subdominio, email and pass. These are
            // presumably the columns accounts are looked up by.
            db.execSQL("CREATE INDEX IF NOT EXISTS cuentas_idcuenta ON cuentas (idcuenta);");
            db.execSQL("CREATE INDEX IF NOT EXISTS cuentas_subdominio ON cuentas (subdominio);");
            db.execSQL("CREATE INDEX IF NOT EXISTS cuentas_email ON cuentas (email);");
            db.execSQL("CREATE INDEX IF NOT EXISTS cuentas_pass ON cuentas (pass);");
            // ACTUALIZA ID COLUMNA CIADO -> (PRIORITY)
            db.execSQL("DROP TRIGGER IF EXISTS addcuenta;");
            // The DROP before this line is needed because CREATE TRIGGER IF NOT EXISTS never
            // replaces an existing trigger of the same name. The trigger overwrites whatever
            // priority an insert supplied with the new row id, so an account inserted as id 5
            // always ends up with priority 5.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS addcuenta AFTER INSERT ON cuentas FOR EACH ROW BEGIN UPDATE cuentas SET priority = NEW.id WHERE id = new.id; END;");
            // IMAGENES DE PRODUCTOS
            db.execSQL("CREATE TABLE IF NOT EXISTS productos_fotos (subdominio TEXT NOT NULL, idproductofoto INTEGER NOT NULL, idproducto INTEGER NOT NULL, version INTEGER DEFAULT 0);");
            // Neither photo table declares a key or unique constraint, so inserting the same photo
            // twice stores two rows. These indexes only speed up lookups by subdominio, photo id
            // and product id.
            db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_subdominio ON productos_fotos (subdominio);");
            db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_idproductofoto ON productos_fotos (idproductofoto);");
            db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_idproducto ON productos_fotos (idproducto);");

            // This table has the same column layout and indexing as productos_fotos, kept under a
            // separate table name.
            db.execSQL("CREATE TABLE IF NOT EXISTS productos_fotos_desktop (subdominio TEXT NOT NULL, idproductofoto INTEGER NOT NULL, idproducto INTEGER NOT NULL, version INTEGER DEFAULT 0);");
            db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_desktop_subdominio ON productos_fotos_desktop (subdominio);");
            db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_desktop_idproductofoto ON productos_fotos_desktop (idproductofoto);");
            db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_desktop_idproducto ON productos_fotos_desktop (idproducto);");
            // CONFIGURACIONES
            db.execSQL("CREATE TABLE IF NOT EXISTS configuraciones (config TEXT NOT NULL, valor TEXT NOT NULL);");
            // The unique index is what lets the "insert or replace" statements below overwrite an
            // existing setting. Without it, each run would append a duplicate row for the same
            // config key.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS configuraciones_config ON configuraciones (config);");
            // The three inserts share one try block. If one of them throws, the ones after it are
            // skipped, but the earlier ones stay.
            try {
                // Each setting is written as the text '1'. Because of the REPLACE, any value
                // already stored under these keys is overwritten.
                db.execSQL("insert or replace into configuraciones (config, valor) values ('gzip_download','1')");
                db.execSQL("insert or replace into configuraciones (config, valor) values ('check_connection_fast','1')");
                db.execSQL("insert or replace into configuraciones (config, valor) values ('check_googleplay_service','1')");
            } catch (Exception e) {
                // getStackTraceString only builds and returns a string, which is dropped here.
                // Nothing is logged, and creation simply continues after a failure.
                Log.getStackTraceString(e);
            }
            try {
                // This copies the row id into priority wherever priority is still 0. It gives such
                // rows the same value the addcuenta trigger gives new inserts.
                db.execSQL("update cuentas set priority=id where priority=0;");
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
            try {
                // This marks every account as not evaluated and backdates fecha by ten days. The
                // date comes from fechaMoverDias as digits and hyphens only, which is what makes
                // concatenating it into the SQL workable.
                db.execSQL("update cuentas set evaluado=0, fecha='" + fechaMoverDias() + "';");
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }
        // A setup file and an empty name both get no sales tables. Every other name gets them,
        // including productos, because true is passed here.
        if (database_name.toLowerCase(Locale.ROOT).contains("setup") || database_name.equalsIgnoreCase("")) {
            // ignorar setup y registrar cuentas
        } else {
            // Accounts
            CreateAccountsTable(db, true);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The framework only calls onUpgrade for a higher new version; this check also makes a
        // direct call with equal or lower versions do nothing.
        if (oldVersion < newVersion) {
            // This setup branch never creates the cuentas table. It expects the table to exist
            // already, because the index and trigger statements for it are outside any try block,
            // and a failure there ends onUpgrade with an exception.
            if (database_name.toLowerCase(Locale.ROOT).contains("setup")) {
                // These three index names use the prefix cuenta_, while onCreate uses cuentas_. A
                // file created by onCreate and later upgraded therefore gets a second index on
                // idcuenta, subdominio and email. cuentas_pass uses the same name in both places,
                // so it is skipped when it already exists.
                db.execSQL("CREATE INDEX IF NOT EXISTS  cuenta_idcuenta ON cuentas (idcuenta);");
                db.execSQL("CREATE INDEX IF NOT EXISTS  cuenta_subdominio ON cuentas (subdominio);");
                db.execSQL("CREATE INDEX IF NOT EXISTS cuenta_email ON cuentas (email);");
                db.execSQL("CREATE INDEX IF NOT EXISTS cuentas_pass ON cuentas (pass);");
                // As in onCreate, the trigger is dropped first so that the body installed is
                // always the one written on the next line.
                db.execSQL("DROP TRIGGER IF EXISTS addcuenta;");
                db.execSQL("CREATE TRIGGER IF NOT EXISTS addcuenta AFTER INSERT ON cuentas FOR EACH ROW BEGIN UPDATE cuentas SET priority = NEW.id WHERE id = new.id; END;");

                // These tables are created for setup files made before they existed. For files
                // that already have them, the IF NOT EXISTS clauses make this a no-op.
                db.execSQL("CREATE TABLE IF NOT EXISTS productos_fotos_desktop (subdominio TEXT NOT NULL, idproductofoto INTEGER NOT NULL, idproducto INTEGER NOT NULL, version INTEGER DEFAULT 0);");
                db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_desktop_subdominio ON productos_fotos_desktop (subdominio);");
                db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_desktop_idproductofoto ON productos_fotos_desktop (idproductofoto);");
                db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_desktop_idproducto ON productos_fotos_desktop (idproducto);");

                db.execSQL("CREATE TABLE IF NOT EXISTS productos_fotos (subdominio TEXT NOT NULL, idproductofoto INTEGER NOT NULL, idproducto INTEGER NOT NULL, version INTEGER DEFAULT 0);");
                db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_subdominio ON productos_fotos (subdominio);");
                db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_idproductofoto ON productos_fotos (idproductofoto);");
                db.execSQL("CREATE INDEX IF NOT EXISTS productos_fotos_idproducto ON productos_fotos (idproducto);");

                // CONFIGURACIONES
                db.execSQL("CREATE TABLE IF NOT EXISTS configuraciones (config TEXT NOT NULL, valor TEXT NOT NULL);");
                // Dropping first means an older index with this name is rebuilt as UNIQUE, which
                // insert or replace relies on. The CREATE runs outside a try block, so it needs
                // the config values to be distinct already; duplicates would make it throw and end
                // onUpgrade.
                db.execSQL("DROP INDEX IF EXISTS configuraciones_config;");
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS configuraciones_config ON configuraciones (config);");
                try {
                    // The priority column must be added before the update further down that fills
                    // priority from id. If the column is missing, that update fails and is
                    // silently skipped by its own catch.
                    if (columnNotExist(db, "cuentas", "priority")) {
                        db.execSQL("ALTER TABLE cuentas ADD COLUMN priority INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                // insertamos configuraciones de tabla
                try {
                    // On every upgrade, these three settings are reset to '1', replacing any value
                    // a user or another part of the app had stored.
                    db.execSQL("insert or replace into configuraciones (config, valor) values ('gzip_download','1')");
                    db.execSQL("insert or replace into configuraciones (config, valor) values ('check_connection_fast','1')");
                    db.execSQL("insert or replace into configuraciones (config, valor) values ('check_googleplay_service','1')");
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                try {
                    db.execSQL("update cuentas set priority=id where priority=0;");
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                try {
                    // As in onCreate, every account gets evaluado=0 and a fecha ten days before
                    // the upgrade day, whatever values it held before.
                    db.execSQL("update cuentas set evaluado=0, fecha='" + fechaMoverDias() + "';");
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
            }
            // Upgrading the sales schema starts with CreateAccountsTable(db, false). That adds any
            // table new to this version but never creates productos. The existing productos table
            // is then handled by the rebuild and the ALTER statements below.
            if (database_name.toLowerCase(Locale.ROOT).contains("setup") || database_name.equalsIgnoreCase("")) {
                // Ignorar Database porque es el Setup y el Registrar
            } else {
                // Accounts Table
                CreateAccountsTable(db, false);
                // Tabla productos propiedad ventaunidad
                if (columnNotExist(db, "productos", "ventaunidad")) {
                    // When productos lacks ventaunidad, the table is rebuilt instead of altered:
                    // the old table is renamed, a new one is created, and the rows are copied
                    // across. Foreign-key enforcement is switched off around this so the rename
                    // and drop are not blocked by references.
                    db.execSQL("PRAGMA foreign_keys=off;");
                    db.execSQL("BEGIN TRANSACTION;");
                    // This flag records whether productos_old exists. It tells the catch block
                    // whether there is an original table to put back.
                    boolean renamed = false;

                    try {
                        // If productos does not exist, this rename throws, renamed stays false,
                        // and the catch only logs the error. The ALTERs further down then fail
                        // too, so no productos table is created by onUpgrade.
                        db.execSQL("ALTER TABLE productos RENAME TO productos_old;");
                        renamed = true;
                        // The new table has ventaunidad but not modelo. modelo is added later by
                        // its own ALTER step, so after a successful rebuild both columns end up
                        // present.
                        db.execSQL("CREATE TABLE IF NOT EXISTS productos (idproducto INTEGER PRIMARY KEY NOT NULL UNIQUE, codigoproducto TEXT,nombre TEXT, precio1 REAL, precio2 REAL, precio3 REAL, precio4 REAL, precio5 REAL, peso TEXT, unidades INTEGER, cantidad REAL, codbarra TEXT, idcategoria INTEGER, idtemporada INTEGER, promocion INTEGER, stock REAL, prioridad INTEGER, observaciones TEXT, tasa TEXT, precio6 REAL, precio7 REAL, precio8 REAL, precio9 REAL, precio10 REAL, idempaque INTEGER, variable1 TEXT, variable2 TEXT, variable3 TEXT, variable4 TEXT, variable5 TEXT,idmarca INTEGER, idfabricante INTEGER, ventaunidad INTEGER);");
                        // Only the thirty columns from idproducto to variable5 are copied. In
                        // every copied row, idmarca, idfabricante and ventaunidad are left NULL.
                        // If the old table lacks any listed column, such as variable3, this
                        // statement throws and the catch restores productos_old.
                        db.execSQL("INSERT INTO productos (idproducto, codigoproducto, nombre, precio1, precio2, precio3, precio4, precio5, peso, unidades, cantidad, codbarra, idcategoria, idtemporada, promocion, stock, prioridad, observaciones, tasa, precio6, precio7, precio8, precio9, precio10, idempaque, variable1, variable2, variable3, variable4, variable5) SELECT idproducto, codigoproducto, nombre, precio1, precio2, precio3, precio4, precio5, peso, unidades, cantidad, codbarra, idcategoria, idtemporada, promocion, stock, prioridad, observaciones, tasa, precio6, precio7, precio8, precio9, precio10, idempaque, variable1, variable2, variable3, variable4, variable5 from productos_old;");
                        // This only runs if the copy succeeded. If the copy throws, the new
                        // productos is dropped and productos_old is renamed back to productos.
                        db.execSQL("DROP TABLE IF EXISTS productos_old;");
                    } catch (Exception e) {
                        // Log.e writes the message and stack trace under the Conexion tag. The
                        // step ends here, and execution continues with the next table.
                        Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                        // The drop only runs when the rename has already succeeded, so it removes
                        // the partly filled new table and never the original.
                        if (renamed) {
                            db.execSQL("DROP TABLE IF EXISTS productos;");
                            db.execSQL("ALTER TABLE productos_old RENAME TO productos;");
                        }
                    } finally {
                        // In SQLite, END TRANSACTION is the same as COMMIT. Recovery after a
                        // failure therefore depends on the drop-and-rename in the catch block, not
                        // on a rollback.
                        db.execSQL("END TRANSACTION;");
                        db.execSQL("PRAGMA foreign_keys=on;");
                    }
                }
                // Empresas idsegmento
                try {
                    // When SQLite adds a column with a DEFAULT, every existing row reads that
                    // default. Here, existing companies get idsegmento 0, while a table created
                    // fresh by CreateAccountsTable has no default for this column.
                    if (columnNotExist(db, "empresas", "idsegmento")) {
                        db.execSQL("ALTER TABLE empresas ADD COLUMN idsegmento INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    // Both columns are checked separately but share one try block. If adding
                    // idempaque throws, the cantidad step is skipped until the next upgrade.
                    if (columnNotExist(db, "productos_descuentos", "idempaque")) {
                        db.execSQL("ALTER TABLE productos_descuentos ADD COLUMN idempaque INTEGER DEFAULT 0;");
                    }
                    if (columnNotExist(db, "productos_descuentos", "cantidad")) {
                        db.execSQL("ALTER TABLE productos_descuentos ADD COLUMN cantidad REAL DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                }
                // Empresas diascredito
                try {
                    if (columnNotExist(db, "empresas", "diascredito")) {
                        db.execSQL("ALTER TABLE empresas ADD COLUMN diascredito INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // Empresas dispone de
                try {
                    if (columnNotExist(db, "empresas", "montocredito")) {
                        // DOUBLE has no special meaning in SQLite; it maps to REAL affinity, the
                        // same as the REAL columns elsewhere.
                        db.execSQL("ALTER TABLE empresas ADD COLUMN montocredito DOUBLE DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // Empresas descuento_global
                try {
                    if (columnNotExist(db, "empresas", "descuento_global")) {
                        // There is no DEFAULT here, so existing companies read NULL for
                        // descuento_global, not an empty string.
                        db.execSQL("ALTER TABLE empresas ADD COLUMN descuento_global TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // Empresas dias_semana
                try {
                    if (columnNotExist(db, "empresas", "dias_semana")) {
                        // dias_semana and frecuencia get the same defaults ('' and 0) as in the
                        // CREATE statement, so upgraded and new rows start out alike.
                        db.execSQL("ALTER TABLE empresas ADD COLUMN dias_semana TEXT DEFAULT '';");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // Empresas frecuencia
                try {
                    if (columnNotExist(db, "empresas", "frecuencia")) {
                        db.execSQL("ALTER TABLE empresas ADD COLUMN frecuencia INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // empresas_contactos accion
                try {
                    if (columnNotExist(db, "empresas_contactos", "accion")) {
                        // Existing contacts read NULL for accion after this step.
                        db.execSQL("ALTER TABLE empresas_contactos ADD COLUMN accion TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // cestas moneda
                try {
                    if (columnNotExist(db, "cestas", "moneda")) {
                        // The cestas columns below are added one at a time, each inside its own
                        // try block. A failure on one column leaves the others unaffected.
                        db.execSQL("ALTER TABLE cestas ADD COLUMN moneda TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // cestas tipocambio
                try {
                    if (columnNotExist(db, "cestas", "tipocambio")) {
                        // Existing basket rows read tipocambio 1. For example, a row with precio
                        // 10 keeps precio 10 and now also has a rate of 1.
                        db.execSQL("ALTER TABLE cestas ADD COLUMN tipocambio REAL DEFAULT 1;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // cestas idalmacen
                try {
                    if (columnNotExist(db, "cestas", "idalmacen")) {
                        db.execSQL("ALTER TABLE cestas ADD COLUMN idalmacen INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // cestas idempaque
                try {
                    if (columnNotExist(db, "cestas", "idempaque")) {
                        db.execSQL("ALTER TABLE cestas ADD COLUMN idempaque INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // cestas descuento
                try {
                    if (columnNotExist(db, "cestas", "descuento")) {
                        db.execSQL("ALTER TABLE cestas ADD COLUMN descuento REAL DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // cestas tipoprecio
                try {
                    if (columnNotExist(db, "cestas", "tipoprecio")) {
                        db.execSQL("ALTER TABLE cestas ADD COLUMN tipoprecio TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // cestas impuesto
                try {
                    if (columnNotExist(db, "cestas", "impuesto")) {
                        db.execSQL("ALTER TABLE cestas ADD COLUMN impuesto REAL DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosabonados moneda
                try {
                    if (columnNotExist(db, "pedidosabonados", "moneda")) {
                        // The pedidosabonados steps mirror that table's CREATE statement,
                        // including its defaults: a rate of 1, usado 1 and idpedido 0.
                        db.execSQL("ALTER TABLE pedidosabonados ADD COLUMN moneda TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosabonados tipocambio registro pago
                try {
                    if (columnNotExist(db, "pedidosabonados", "tipocambio")) {
                        db.execSQL("ALTER TABLE pedidosabonados ADD COLUMN tipocambio REAL DEFAULT 1;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosabonados moneda_pago
                try {
                    if (columnNotExist(db, "pedidosabonados", "moneda_pago")) {
                        db.execSQL("ALTER TABLE pedidosabonados ADD COLUMN moneda_pago TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosabonados tipocambio_pago pago
                try {
                    if (columnNotExist(db, "pedidosabonados", "tipocambio_pago")) {
                        db.execSQL("ALTER TABLE pedidosabonados ADD COLUMN tipocambio_pago REAL DEFAULT 1;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosabonados usado
                try {
                    if (columnNotExist(db, "pedidosabonados", "usado")) {
                        // Existing payment rows read usado 1 after this step, while pedidosxcobrar
                        // below gives its usado column 0. That matches each table's CREATE
                        // default.
                        db.execSQL("ALTER TABLE pedidosabonados ADD COLUMN usado INTEGER DEFAULT 1;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosabonados observaciones
                try {
                    if (columnNotExist(db, "pedidosabonados", "observaciones")) {
                        db.execSQL("ALTER TABLE pedidosabonados ADD COLUMN observaciones TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosabonados idpedido
                try {
                    if (columnNotExist(db, "pedidosabonados", "idpedido")) {
                        db.execSQL("ALTER TABLE pedidosabonados ADD COLUMN idpedido INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosenviados moneda
                try {
                    if (columnNotExist(db, "pedidosenviados", "moneda")) {
                        // pedidosenviados gets NULL moneda and tipocambio 1 for existing orders.
                        // The warehouse and branch ids default to 0.
                        db.execSQL("ALTER TABLE pedidosenviados ADD COLUMN moneda TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosenviados tipocambio
                try {
                    if (columnNotExist(db, "pedidosenviados", "tipocambio")) {
                        db.execSQL("ALTER TABLE pedidosenviados ADD COLUMN tipocambio REAL DEFAULT 1;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosenviados idalmacen
                try {
                    if (columnNotExist(db, "pedidosenviados", "idalmacen")) {
                        db.execSQL("ALTER TABLE pedidosenviados ADD COLUMN idalmacen INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosenviados idempresasucursal
                try {
                    if (columnNotExist(db, "pedidosenviados", "idempresasucursal")) {
                        db.execSQL("ALTER TABLE pedidosenviados ADD COLUMN idempresasucursal INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosxcobrar moneda
                try {
                    if (columnNotExist(db, "pedidosxcobrar", "moneda")) {
                        // Each pedidosxcobrar column is checked separately, so a file missing only
                        // some of them gets just those ones.
                        db.execSQL("ALTER TABLE pedidosxcobrar ADD COLUMN moneda TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosxcobrar tipocambio
                try {
                    if (columnNotExist(db, "pedidosxcobrar", "tipocambio")) {
                        db.execSQL("ALTER TABLE pedidosxcobrar ADD COLUMN tipocambio REAL DEFAULT 1;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosxcobrar nuevanota
                try {
                    if (columnNotExist(db, "pedidosxcobrar", "nuevanota")) {
                        db.execSQL("ALTER TABLE pedidosxcobrar ADD COLUMN nuevanota INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosxcobrar entrega
                try {
                    if (columnNotExist(db, "pedidosxcobrar", "entrega")) {
                        // DATETIME gives NUMERIC affinity in SQLite. Existing rows read NULL for
                        // entrega and vencimiento.
                        db.execSQL("ALTER TABLE pedidosxcobrar ADD COLUMN entrega DATETIME;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosxcobrar vencimiento
                try {
                    if (columnNotExist(db, "pedidosxcobrar", "vencimiento")) {
                        db.execSQL("ALTER TABLE pedidosxcobrar ADD COLUMN vencimiento DATETIME;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosxcobrar usado
                try {
                    if (columnNotExist(db, "pedidosxcobrar", "usado")) {
                        db.execSQL("ALTER TABLE pedidosxcobrar ADD COLUMN usado INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosxcobrar idsession
                try {
                    if (columnNotExist(db, "pedidosxcobrar", "idsession")) {
                        db.execSQL("ALTER TABLE pedidosxcobrar ADD COLUMN idsession TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // pedidosxcobrar idrelacionado
                try {
                    if (columnNotExist(db, "pedidosxcobrar", "idrelacionado")) {
                        db.execSQL("ALTER TABLE pedidosxcobrar ADD COLUMN idrelacionado INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // empresas_saldos
                try {
                    if (columnNotExist(db, "empresas_saldos", "nuevo")) {
                        // Upgraded balance rows read nuevo 1, but the CREATE statement in
                        // CreateAccountsTable gives new tables a default of 0. Rows inserted later
                        // without nuevo therefore get 0 in fresh files and 1 in upgraded ones.
                        db.execSQL("ALTER TABLE empresas_saldos ADD COLUMN nuevo integer DEFAULT 1;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // productos
                try {
                    // These steps add each column the rebuild did not cover, or all of them when
                    // the rebuild was skipped or restored. Each one is checked on its own, so an
                    // older productos table gains exactly the columns it lacks.
                    if (columnNotExist(db, "productos", "variable1")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN variable1 TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    if (columnNotExist(db, "productos", "variable2")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN variable2 TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    if (columnNotExist(db, "productos", "variable3")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN variable3 TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    if (columnNotExist(db, "productos", "variable4")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN variable4 TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    if (columnNotExist(db, "productos", "variable5")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN variable5 TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    if (columnNotExist(db, "productos", "idmarca")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN idmarca INTEGER;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    if (columnNotExist(db, "productos", "idfabricante")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN idfabricante INTEGER;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    // This only finds the column missing when the rebuild above was skipped or
                    // failed and the old table was put back.
                    if (columnNotExist(db, "productos", "ventaunidad")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN ventaunidad INTEGER;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    // modelo is in the fresh-install CREATE but not in the rebuilt table. On every
                    // non-setup upgrade, this step is what adds it.
                    if (columnNotExist(db, "productos", "modelo")) {
                        db.execSQL("ALTER TABLE productos ADD COLUMN modelo TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // productos_empaques Detalle
                try {
                    // productos_empaques rows that already exist read NULL for detalle.
                    if (columnNotExist(db, "productos_empaques", "detalle")) {
                        db.execSQL("ALTER TABLE productos_empaques ADD COLUMN detalle TEXT;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // productos_agotados_solicitados
                try {
                    // Both columns default to 0, the same as the CREATE statement for
                    // productos_agotados_solicitados.
                    if (columnNotExist(db, "productos_agotados_solicitados", "idalmacen")) {
                        db.execSQL("ALTER TABLE productos_agotados_solicitados ADD COLUMN idalmacen INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    if (columnNotExist(db, "productos_agotados_solicitados", "idempaque")) {
                        db.execSQL("ALTER TABLE productos_agotados_solicitados ADD COLUMN idempaque INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                // llegaronproductos
                try {
                    // As above, llegaronproductos gains its warehouse and package ids, with a
                    // default of 0 for existing rows.
                    if (columnNotExist(db, "llegaronproductos", "idalmacen")) {
                        db.execSQL("ALTER TABLE llegaronproductos ADD COLUMN idalmacen INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
                try {
                    if (columnNotExist(db, "llegaronproductos", "idempaque")) {
                        db.execSQL("ALTER TABLE llegaronproductos ADD COLUMN idempaque INTEGER DEFAULT 0;");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onUpgrade: " + e.getMessage(), e);
                }
            }
        }
    }

    // Method to check if a column does not exist
    private boolean columnNotExist(SQLiteDatabase db, String tableName, String columnToCheck) {
        // The default is true, so a missing table, an empty result and a failed query all count as
        // "column missing".
        boolean notExist = true; // Assume the column does not exist
        Cursor cursor = null;
        try {
            // Query the table schema
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

            // Check if the column name matches
            if (cursor.moveToFirst()) {
                do {
                    String columnName = cursor.getString(1); // Column name is at index 1
                    // The comparison is case-sensitive, but SQLite column names are not. A column
                    // stored as "Moneda" is reported missing for "moneda", and the ALTER that
                    // follows fails with a duplicate-column error, which its catch block absorbs.
                    if (columnName.equals(columnToCheck)) {
                        notExist = false;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // As in onCreate, this discards the stack trace string, and the method falls through
            // to return the initial true.
            Log.getStackTraceString(e);
        } finally {
            // The cursor is closed on every path, including after the early break and after an
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return notExist;
    }

    // Fecha actual menos 10 dias, formato yyyy-MM-dd
    private String fechaMoverDias() {
        // Locale.US keeps the digits ASCII, so the string can be placed straight into SQL. A new
        // formatter is built on each call because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar rolls back across month and year boundaries. For example, on the 3rd of a month
        // whose previous month has 31 days, the result is the 24th of that previous month.
        cal.add(Calendar.DAY_OF_MONTH, -10); // 10 días
        return df.format(cal.getTime());
    }

    /**
     * Creates every sales table with IF NOT EXISTS, so it is safe on both new and existing files.
     * It never adds columns to an existing table; that is left to the ALTER steps in onUpgrade.
     * The product flag controls only the productos table: onCreate passes true, and onUpgrade
     * passes false.
     */
    private void CreateAccountsTable(SQLiteDatabase db, boolean product) {
        db.execSQL("CREATE TABLE IF NOT EXISTS almacenes (idalmacen INTEGER PRIMARY KEY NOT NULL UNIQUE, codigo TEXT, nombre TEXT)");
        // REAL affinity turns the text defaults '0.00' into the number 0.0 when stored. idempaque
        // and cantidad have no default here, unlike the DEFAULT 0 that onUpgrade uses when adding
        // them.
        db.execSQL("CREATE TABLE IF NOT EXISTS productos_descuentos (`idproducto` INTEGER NOT NULL, `precio1` REAL NOT NULL DEFAULT '0.00', `precio2` REAL NOT NULL DEFAULT '0.00', `precio3` REAL DEFAULT '0.00', `precio4` REAL DEFAULT '0.00', `precio5` REAL DEFAULT '0.00', `precio6` REAL DEFAULT '0.00', `precio7` REAL DEFAULT '0.00', `precio8` REAL DEFAULT '0.00', `precio9` REAL DEFAULT '0.00', `precio10` REAL DEFAULT '0.00', `precio1_solocontado` TEXT DEFAULT '0', `precio2_solocontado` TEXT DEFAULT '0', `precio3_solocontado` TEXT DEFAULT '0', `precio4_solocontado` TEXT DEFAULT '0', `precio5_solocontado` TEXT DEFAULT '0', `precio6_solocontado` TEXT DEFAULT '0', `precio7_solocontado` TEXT DEFAULT '0', `precio8_solocontado` TEXT DEFAULT '0', `precio9_solocontado` TEXT DEFAULT '0', `precio10_solocontado` TEXT DEFAULT '0', `idempaque` INTEGER, `cantidad` REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS productos_stock (idproducto INTEGER DEFAULT 0,idalmacen INTEGER DEFAULT 0,stock REAL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS usuarios_almacenes (idusuario INTEGER NOT NULL,idalmacen INTEGER,prioridad INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS status (idstatus INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, nombre TEXT, observaciones TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS empresas_contactos (idcontacto INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idempresa INTEGER, nombre TEXT, apellido TEXT, telefono TEXT, celular TEXT, email1 TEXT, email2 TEXT, email3 TEXT, cargo TEXT, sexo INTEGER, accion TEXT);");
        // Like empresas_sucursales_del further down, this table holds only id pairs, with no key.
        // The same pair can be stored more than once.
        db.execSQL("CREATE TABLE IF NOT EXISTS empresas_contactos_del (idcontacto INTEGER, idempresa INTEGER);");

        // When product is false, productos is left alone. Its current layout then depends on the
        // rebuild and ALTER steps in onUpgrade, not on the CREATE below.
        if (product) {
            // IF CAMBIO local no ejecuta
            db.execSQL("CREATE TABLE IF NOT EXISTS productos (idproducto INTEGER PRIMARY KEY NOT NULL UNIQUE, codigoproducto TEXT, nombre TEXT, precio1 REAL, precio2 REAL, precio3 REAL, precio4 REAL, precio5 REAL, peso TEXT, unidades INTEGER, cantidad REAL, codbarra TEXT, idcategoria INTEGER, idtemporada INTEGER, promocion INTEGER, stock REAL, prioridad INTEGER, observaciones TEXT, tasa TEXT, precio6 REAL, precio7 REAL, precio8 REAL, precio9 REAL, precio10 REAL, idempaque INTEGER, variable1 TEXT, variable2 TEXT, variable3 TEXT, variable4 TEXT, variable5 TEXT, idmarca INTEGER, idfabricante INTEGER, ventaunidad INTEGER, modelo TEXT);");
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS productos_hastas (idproducto INTEGER PRIMARY KEY NOT NULL UNIQUE,hasta1 real, hasta2 real, hasta3 real, hasta4 real, hasta5 real, hasta6 real, hasta7 real, hasta8 real, hasta9 real, hasta10 real)");
        db.execSQL("CREATE TABLE IF NOT EXISTS promociones (idpromocion INTEGER PRIMARY KEY NOT NULL UNIQUE, idproducto INTEGER, idproductospromocion INTEGER, cantidad REAL);");
        // This CREATE already includes idalmacen and idempaque, so on a fresh file the matching
        // onUpgrade steps find them and do nothing.
        db.execSQL("CREATE TABLE IF NOT EXISTS productos_agotados_solicitados (idproductoagotadosolicitado INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idproducto INTEGER, idempresa INTEGER, idusuario INTEGER, cantidad REAL, idsession TEXT, fecha DATETIME, observaciones TEXT, moneda TEXT, tipocambio REAL, idalmacen INTEGER DEFAULT 0, idempaque INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS categorias (idcategoria INTEGER PRIMARY KEY NOT NULL UNIQUE, categoria TEXT, prioridad INTEGER, promocion INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS temporadas (idtemporada INTEGER PRIMARY KEY NOT NULL UNIQUE, temporada TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS empaques (idempaque INTEGER PRIMARY KEY NOT NULL UNIQUE, empaque TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS productos_empaques (idalmacen INTEGER DEFAULT 0, idproducto INTEGER, idempaque INTEGER, principal INTEGER DEFAULT 0, equivalencia REAL DEFAULT 0, inversa INTEGER DEFAULT 0, precio1 REAL, precio2 REAL, precio3 REAL, precio4 REAL, precio5 REAL, precio6 REAL, precio7 REAL, precio8 REAL, precio9 REAL, precio10 REAL, detalle TEXT);");
        // The empresas CREATE already holds every column that onUpgrade adds to empresas.
        // idsegmento, diascredito and montocredito have no defaults here, though the ALTER
        // versions default them to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS empresas (idempresa INTEGER PRIMARY KEY NOT NULL UNIQUE, idvendedor INTEGER, codigoempresa TEXT, rif TEXT, nombre TEXT, comercial TEXT, telefono TEXT, direccion TEXT, contacto TEXT, precio TEXT, map_latlong TEXT, map_zoom INTEGER, direcciondespacho TEXT, email TEXT, esnuevo INTEGER, contribuyente INTEGER, bloqueo INTEGER, idzona INTEGER, ultimavisita DATE, idsegmento INTEGER, diascredito INTEGER, montocredito DOUBLE, descuento_global TEXT, dias_semana TEXT DEFAULT '', frecuencia INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS segmentos (idsegmento INTEGER PRIMARY KEY NOT NULL UNIQUE, segmento TEXT);");
        // idsession ties basket lines to the same session key that cestas_credito,
        // cestas_descuentoglobal and cestas_observaciones below each allow once.
        db.execSQL("CREATE TABLE IF NOT EXISTS cestas (idcesta INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idsession TEXT, idempresa INTEGER, idusuario INTEGER, idproducto INTEGER, cantidad REAL, fecha DATETIME, precio REAL, moneda TEXT, tipocambio REAL, idalmacen INTEGER DEFAULT 0, idempaque INTEGER DEFAULT 0, descuento REAL DEFAULT 0, tipoprecio TEXT, impuesto REAL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS cestas_credito (idsession TEXT PRIMARY KEY NOT NULL UNIQUE, formapago TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS cestas_descuentoglobal (idsession TEXT PRIMARY KEY NOT NULL UNIQUE, descuento_sucesivo TEXT, descuento_unico REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS credito (idempresa INTEGER PRIMARY KEY NOT NULL UNIQUE, monto_pedidos REAL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS pedidosenviados (idpedido INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idsession TEXT, fecha DATETIME, observaciones TEXT, formapago TEXT, diascredito INTEGER, tipoenvio TEXT, idempresa INTEGER, idusuario INTEGER, total DOUBLE, moneda TEXT, tipocambio REAL, idalmacen INTEGER DEFAULT 0, idempresasucursal INTEGER DEFAULT 0);");
        // idpedido is AUTOINCREMENT, so ids are never reused even after rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS pedidosxcobrar (idpedido INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idpedidofacturado INTEGER, idempresa INTEGER, documento TEXT, numero TEXT, fecha DATETIME, monto DOUBLE, abono DOUBLE, formapago TEXT, diascredito INTEGER, moneda TEXT, tipocambio REAL, nuevanota INTEGER default 0, entrega DATETIME, vencimiento DATETIME, usado INTEGER DEFAULT 0, idsession TEXT, idrelacionado INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS pedidosabonados (idpedidoabono INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idpedidofacturado INTEGER, idempresa INTEGER, idusuario INTEGER, documento TEXT, transaccion TEXT, fecha DATETIME, monto DOUBLE,idtransaccion TEXT, moneda TEXT, tipocambio REAL DEFAULT 1, moneda_pago TEXT, tipocambio_pago REAL DEFAULT 1, usado INTEGER DEFAULT 1, observaciones TEXT, idpedido INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS controlvisitas (idvisita INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idempresa INTEGER, idusuario INTEGER, motivo TEXT, observacion TEXT, fecha DATETIME);");
        db.execSQL("CREATE TABLE IF NOT EXISTS zonas (idzona INTEGER PRIMARY KEY NOT NULL UNIQUE, zona TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS llegaronproductos (idproducto INTEGER, idempresa INTEGER, cantidad REAL, disponible INTEGER, eliminado INTEGER DEFAULT 0, idalmacen INTEGER DEFAULT 0, idempaque INTEGER DEFAULT 0);");
        // nuevo defaults to 0 here, while the ALTER in onUpgrade defaults it to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS empresas_saldos(idempresasaldo INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idempresa integer, fecha datetime, saldo_abono real default 0, saldo_usado real default 0, moneda text, observaciones text, nuevo integer default 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS empresas_sucursales (idempresasucursal INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, idempresa integer, direccion TEXT, contacto TEXT, map_latlong TEXT, map_zoom text, observaciones text, nombre_sucursal TEXT, accion TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS empresas_sucursales_del (idempresasucursal INTEGER, idempresa INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS descuentos_prontopago (idpedidofacturado integer, documento text, numero text, fecha datetime, monto real, observaciones text)");
        // idmarca, and idfabricante in the next table, have no declared type. That makes them
        // ordinary primary keys with no type affinity rather than rowid aliases, so the text '5'
        // and the integer 5 are stored as different keys.
        db.execSQL("CREATE TABLE IF NOT EXISTS marcas (idmarca PRIMARY KEY NOT NULL UNIQUE, marca text)");
        db.execSQL("CREATE TABLE IF NOT EXISTS fabricantes (idfabricante PRIMARY KEY NOT NULL UNIQUE, fabricante text)");
        // Each product has at most one row of unit prices, keyed by idproducto. This matches the
        // one-row-per-product layout of productos_hastas.
        db.execSQL("CREATE TABLE IF NOT EXISTS productos_unidadprecio (idproducto INTEGER PRIMARY KEY NOT NULL UNIQUE, precio1 REAL, precio2 REAL, precio3 REAL, precio4 REAL, precio5 REAL, precio6 REAL, precio7 REAL, precio8 REAL, precio9 REAL, precio10 REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS productos_unidadstock (idproducto INTEGER DEFAULT 0, idalmacen INTEGER DEFAULT 0, stock REAL DEFAULT 0)");
        // No column is unique, so the same credit note id can be stored more than once.
        // idnotacredito and idempresa default to 0 when left out.
        db.execSQL("CREATE TABLE IF NOT EXISTS nota_credito (idnotacredito INTEGER DEFAULT 0, idsession TEXT, idempresa INTEGER DEFAULT 0, numero TEXT, documento TEXT, fecha datetime, monto real default 0, observaciones text, moneda text, tipocambio REAL DEFAULT 0)");
        // Every column except the key is NOT NULL, so an insert must supply all four array texts,
        // even if empty.
        db.execSQL("CREATE TABLE IF NOT EXISTS descuentos_volumen (iddescuento integer primary key NOT NULL unique, nombre text NOT NULL, rango_array text NOT NULL, empaques_array text NOT NULL, categorias_array text NOT NULL, tipoclientes_array text NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS cestas_observaciones (idsession TEXT NOT NULL unique, observacion text)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `descuentos_tipos` (`iddescuento` INTEGER, `idproducto` INTEGER, `idempaque` INTEGER, `tipoprecio` TEXT, `cantidad` REAL, `porcentaje` REAL, `solocontado` INTEGER, `tienevencimiento` INTEGER, `vencimiento` DATETIME)");
        // idlocation is AUTOINCREMENT. The other columns are free text and ids, with no
        // constraints beyond their declared types.
        db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`idlocation` INTEGER PRIMARY KEY AUTOINCREMENT, idusuario INTEGER, idempresa INTEGER, `fecha` datetime, `observaciones` TEXT, `location` TEXT)");
    }
}
