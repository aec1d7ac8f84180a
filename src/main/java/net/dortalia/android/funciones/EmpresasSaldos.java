/*
 * Records company balance movements in empresas_saldos, one row per credit (saldo_abono) or use
 * (saldo_usado) in a currency. The static methods insert, flag, delete and list rows without an
 * instance. The instance constructors fill fields either with the running balance for a company
 * and currency or with one stored movement. AddUsado and AddAbono stamp rows with f.getFechaUTC()
 * and nuevo=1, and getHistorico can filter on that flag. Errors are reported and swallowed, so
 * callers see defaults rather than exceptions.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmpresasSaldos {
    public long IdEmpresa = 0L;
    public long IdEmpresaSaldo = 0L;
    public double Abono = 0D;
    public double Usado = 0D;
    /**
     * Filled only by the company-and-currency lookup: total credits minus total uses.
     */
    public double Disponible = 0D;
    public String Moneda = "";
    /**
     * Left null by the company-and-currency lookup, and also when DatosPrivados cannot parse the
     * stored date.
     */
    public Date Fecha;
    public String Observaciones = "";
    private final Context context;
    private final Funciones f;
    private final Cuentas cuenta;

    public EmpresasSaldos(Context mContext, Funciones funciones, Cuentas Cuenta) {
        context = mContext;
        f = funciones;
        cuenta = Cuenta;
    }

    /**
     * Presets IdEmpresa and Moneda before the query, so they survive when the aggregate matches no
     * rows and returns nulls.
     */
    public EmpresasSaldos(Context mContext, Funciones funciones, Cuentas Cuenta, long idempresa, String moneda) {
        f = funciones;
        cuenta = Cuenta;
        context = mContext;
        this.Moneda = moneda;
        this.IdEmpresa = idempresa;
        this.getDatos(idempresa, moneda);
    }

    public EmpresasSaldos(Context mContext, Funciones funciones, Cuentas Cuenta, long idempresasaldo) {
        context = mContext;
        f = funciones;
        cuenta = Cuenta;
        this.IdEmpresaSaldo = idempresasaldo;
        this.getDatos(idempresasaldo);
    }

    /**
     * Writes "0" to nuevo when the argument is true and "1" when it is false. Errors here show a
     * short message instead of being mailed.
     */
    public static void Update(Context context, Funciones f, Cuentas cuenta, long idempresasaldo, boolean nuevo) {
        List<String> params = new ArrayList<>();
        params.add(nuevo ? "0" : "1");
        params.add(String.valueOf(idempresasaldo));
        String SQL = "update empresas_saldos set nuevo=? where idempresasaldo=?";
        try {
            BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase().execSQL(SQL, params.toArray(new String[0]));
        } catch (Exception e) {
            f.MensajeCorto(context, e.getMessage());
            Funciones.CrashlyticsLogException(e);
        }
    }

    public static void Delete(Context context, Funciones f, Cuentas cuenta, long idempresasaldo) {
        List<String> params = new ArrayList<>();
        params.add(String.valueOf(idempresasaldo));
        String SQL = "delete from empresas_saldos where idempresasaldo=?";
        try {
            BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase().execSQL(SQL, params.toArray(new String[0]));
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Wraps the text in % wildcards, so every row whose observaciones contains it anywhere is
     * deleted; e.g. "F-12" also removes a row noting "F-123".
     */
    public static void Delete(Context context, Funciones f, Cuentas cuenta, String Observaciones) {
        List<String> params = new ArrayList<>();
        params.add("%" + Observaciones + "%");
        String SQL = "delete from empresas_saldos where observaciones like ?";
        try {
            BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase().execSQL(SQL, params.toArray(new String[0]));
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Inserts a use, then returns the highest idempresasaldo for that company as the new row's id.
     * A failed insert still runs the lookup, and no row or a failed lookup returns 0.
     */
    public static long AddUsado(Context context, Funciones f, Cuentas cuenta, long idempresa, String moneda, double saldo, String observaciones) {
        List<String> params = new ArrayList<>();
        params.add(String.valueOf(idempresa));
        params.add(f.getFechaUTC());
        params.add(String.valueOf(saldo));
        params.add(moneda);
        params.add(observaciones);
        params.add("1");
        String SQL = "insert into empresas_saldos (idempresa, fecha, saldo_usado, moneda, observaciones, nuevo) values (?,?,?,?,?,?)";
        try {
            BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase().execSQL(SQL, params.toArray(new String[0]));
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }

        Cursor cursor = null;
        long idempresasaldo = 0L;
        try {
            Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
            cursor = conexion.getReadableDatabase().rawQuery("SELECT idempresasaldo from empresas_saldos where idempresa=? order by idempresasaldo desc limit 1", conexion.setParams(String.valueOf(idempresa)));
            if (cursor.moveToFirst()) {
                idempresasaldo = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor !=null){cursor.close();}
        }

        return idempresasaldo;
    }

    /** True once the credit is stored; a failed insert is reported and gives false. */
    public static boolean AddAbono(Context context, Funciones f, Cuentas cuenta, long idempresa, String moneda, double saldo, String observaciones) {
        // Same row shape as AddUsado, but the amount goes to saldo_abono instead of saldo_usado.
        List<String> params = new ArrayList<>();
        params.add(String.valueOf(idempresa));
        params.add(f.getFechaUTC());
        params.add(String.valueOf(saldo));
        params.add(moneda);
        params.add(observaciones);
        params.add("1");
        String SQL = "insert into empresas_saldos (idempresa, fecha, saldo_abono, moneda, observaciones, nuevo) values (?,?,?,?,?,?)";
        try {
            BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase().execSQL(SQL, params.toArray(new String[0]));
            return true;
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }
        return false;
    }

    /**
     * With idEmpresa 5 and Abonos, the query becomes "select * from empresas_saldos where
     * idempresa=? and saldo_abono>0 order by idempresasaldo desc". With idEmpresa 0, the company
     * filter and its parameter are dropped. A Show value other than the three cases adds no
     * condition, and the newest rows come first.
     */
    public static List<EmpresasSaldos> getHistorico(Context context, Funciones f, Cuentas cuenta, long idEmpresa, Show tipo) {
        List<EmpresasSaldos> EmpresaSaldos = new ArrayList<>();
        List<String> params = new ArrayList<>();

        String SQL;

        if (idEmpresa > 0) {
            params.add(String.valueOf(idEmpresa));
            SQL = "select * from empresas_saldos where idempresa=?";
        } else {
            SQL = "select * from empresas_saldos";
        }

        switch (tipo) {
            case Abonos:
                SQL += (idEmpresa > 0 ? " and" : " where") + " saldo_abono>0";
                break;
            case Nuevos:
                if (idEmpresa > 0) {
                    SQL += " and nuevo=1";
                } else {
                    SQL += " where nuevo=1";
                }
                break;
            case Usados:
                SQL += (idEmpresa > 0 ? " and" : " where") + " saldo_usado>0";
                break;
        }
        SQL += " order by idempresasaldo desc";

        Cursor cursor = null;
        try {
            cursor = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(SQL, params.toArray(new String[0]));

            if (cursor.moveToFirst()) {
                do {
                    EmpresasSaldos EmpresaSaldo = new EmpresasSaldos(context, f, cuenta);
                    EmpresaSaldo.IdEmpresaSaldo = cursor.getLong(0);
                    EmpresaSaldo.IdEmpresa = cursor.getLong(1);
                    // Dates go through getFechaLocal here, whereas DatosPrivados parses them with
                    // a fixed pattern.
                    EmpresaSaldo.Fecha = f.getFechaLocal(cursor.getString(2));
                    EmpresaSaldo.Abono = cursor.getDouble(3);
                    EmpresaSaldo.Usado = cursor.getDouble(4);
                    EmpresaSaldo.Moneda = cursor.getString(5);
                    EmpresaSaldo.Observaciones = cursor.getString(6);
                    EmpresaSaldos.add(EmpresaSaldo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor !=null){cursor.close();}
        }

        return EmpresaSaldos;
    }

    /**
     * Skips the query when idempresa is not positive or moneda is empty, leaving the fields as the
     * constructor set them.
     */
    public void getDatos(long idempresa, String moneda) {
        if ((idempresa > 0) && (!f.EsVacio(moneda))) {
            // Without GROUP BY, the sums always yield one row, and ifnull turns a missing sum into
            // 0. So credits of 100 and 30 against a use of 50 give 80, and no movements give 0.
            String query = "select idempresa, ifnull(sum(saldo_abono),0)-ifnull(sum(saldo_usado),0) as disponible, moneda from empresas_saldos where idempresa=? and moneda=?";
            Datos(query, String.valueOf(idempresa), moneda);
        }
    }

    /**
     * Non-positive ids load nothing and leave the fields unchanged.
     */
    public void getDatos(long idempresasaldo) {
        if (idempresasaldo > 0) {
            String query = "select * from empresas_saldos where idempresasaldo=?";
            DatosPrivados(query, String.valueOf(idempresasaldo));
        }
    }

    /**
     * Reads the full row by column position. A date that fails to parse is logged, and the
     * remaining columns are still read.
     */
    private void DatosPrivados(String query, String... params) {
        Cursor cursor = null;

        try {
            cursor = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(query, params);

            if (cursor.moveToFirst()) {
                do {
                    IdEmpresaSaldo = cursor.getLong(0);
                    IdEmpresa = cursor.getLong(1);
                    try {
                        this.Fecha = f.getConvertirFecha(cursor.getString(2), "yyyy-MM-dd HH:mm:ss");
                    } catch (ParseException e) {
                        Funciones.CrashlyticsLogException(e);
                    }
                    this.Abono = cursor.getDouble(3);
                    this.Usado = cursor.getDouble(4);
                    this.Moneda = cursor.getString(5);
                    this.Observaciones = cursor.getString(6);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.MensajeCorto(context, e.getMessage());
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor !=null){cursor.close();}
        }
    }

    /**
     * Reads the aggregate row. idempresa and moneda come back null when nothing matched, so the
     * isNull checks keep the values the constructor preset, while Disponible always takes the
     * ifnull result.
     */
    private void Datos(String query, String... params) {
        Cursor cursor = null;

        try {
            cursor = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(query, params);

            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(0)) { IdEmpresa = cursor.getLong(0); }
                    Disponible = cursor.getDouble(1);
                    if (!cursor.isNull(2)) { Moneda = cursor.getString(2); }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor !=null){cursor.close();}
        }
    }
}
