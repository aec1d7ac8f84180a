/*
 * Reads product brands from the local database. The id constructor fills one object at once
 * through getDatos and Datos. Listado builds a list whose first entry is a synthetic "all" brand
 * with id 0 and the overall product count, followed by each brand with id above 0 and its product
 * count, filtered by optional manufacturers and name words and ordered by name. Errors are mailed
 * through SendMail and logged, leaving whatever was read so far.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.R;

@SuppressWarnings("ALL")
public class Marcas {

  private final Context context;
  private final Cuentas cuenta;
  private final Funciones f;

  public int IdMarca = 0;
  public String Nombre = "";

  public long TotalProductos = 0;

  /**
   * Constructor
   *
   * @param context  Activity
   * @param funciones Funciones
   * @param cuentas   Cuenta activa
   */
  public Marcas(Context context, Funciones funciones, Cuentas cuentas) {
    this.context = context;
    this.f = funciones;
    this.cuenta = cuentas;
  }

  /**
   * Constructor
   *
   * @param context   Activity
   * @param funciones Funciones
   * @param cuentas   Cuenta activa
   * @param idMarca   id de la marca
   */
  public Marcas(Context context, Funciones funciones, Cuentas cuentas, int idMarca) {
    this.context = context;
    this.f = funciones;
    this.cuenta = cuentas;

    // If no brand matches, the fields keep their defaults, so IdMarca is 0, the same id as the
    // "all" entry in Listado.
    getDatos(idMarca);
  }

  public List<Marcas> Listado(String marca, ArrayList<String> idFabricante) {
    List<Marcas> list = new ArrayList<Marcas>();

    //todas las marcas
    Marcas m = new Marcas(this.context, this.f, this.cuenta);
    m.Nombre = this.context.getString(R.string.Todos);
    m.IdMarca = 0;
    BaseDatos bd = new BaseDatos(this.context, this.f, this.cuenta);
    m.TotalProductos = bd.getTotalProductos("", false);

    list.add(m);

    StringBuilder sql = new StringBuilder("Select idmarca, marca, (select count(idproducto) from productos where idmarca=m.idmarca) as total" +
            " from marcas m" +
            " where idmarca>0 ");

    // Parameters are added in the order their placeholders are appended: manufacturer ids first,
    // then name words.
    ArrayList<String> p = new ArrayList<String>();

    // With no valid manufacturer id the subquery still applies, keeping only brands that have a
    // product with idproducto above 0.
    if (idFabricante != null && idFabricante.size() > 0) {

      sql.append(" and idmarca in (select idmarca from productos p " +
              "where p.idproducto>0 ");
      StringBuilder buildfabricante = new StringBuilder();
      for (String v : idFabricante) {
        if (!this.f.EsVacio(v) && this.f.EsNumeroEntero(v)) {
          buildfabricante.append("idfabricante=? or ");
          p.add(v);
        }
      }

      // Strips the trailing " or " (4 characters). For ["3","x","7"] the text becomes
      // "idfabricante=? or idfabricante=?" with parameters 3 and 7, since "x" fails the integer
      // test.
      if (buildfabricante.length() > 4) {
        buildfabricante = new StringBuilder(buildfabricante.substring(0, buildfabricante.length() - 4));
        sql.append(" and (").append(buildfabricante).append(")");
      }

      sql.append(")");
    }

    if (!this.f.EsVacio(marca)) {
      // Each space-separated word adds its own ANDed LIKE, so every word must appear somewhere in
      // the name, in any order.
      String[] palabras = marca.split(" ");

      for (String s: palabras) {
        s = this.f.FixSearch(s);

        if (!this.f.EsVacio(s)) {
          sql.append(" and marca like ?");
          p.add("%" + s + "%");
        }
      }

    }

    sql.append(" order by marca");

    Cursor c = null;
    try {

      Conexion bDatos = BaseDatos.GetOpenConexion(this.context, this.cuenta);

      c = bDatos.getReadableDatabase()
              .rawQuery(sql.toString(), p.toArray(new String[0]));

      if (c.moveToFirst()) {
        do {
          Marcas marcas = new Marcas(this.context, this.f, this.cuenta);
          marcas.IdMarca = c.getInt(0);
          marcas.Nombre = c.getString(1);
          marcas.TotalProductos = c.getInt(2);

          list.add(marcas);
        } while (c.moveToNext());
      }

    } catch (Exception e) {
      this.f.SendMail(cuenta, e);
      Funciones.CrashlyticsLogException(e);
    } finally {
      if (c != null) c.close();
    }

    return list;
  }

  public void getDatos(int idMarca) {

    SQLParam sql = new SQLParam();
    sql.Params = new String[]{String.valueOf(idMarca)};
    sql.SQL = "Select *, " +
            "(select count(idproducto) from productos where idmarca=m.idmarca) as total " +
            "from marcas m " +
            "where m.idmarca=?";

    // Datos reads only the first row, by column positions 0 to 2.
    Datos(sql.SQL, sql.Params);
  }

  private void Datos(String sql, String... params) {

    Cursor c = null;
    try {

      Conexion bDatos = BaseDatos.GetOpenConexion(this.context, this.cuenta);

      c = bDatos.getReadableDatabase().rawQuery(sql, params);

      if (c.moveToFirst()) {
        IdMarca = c.getInt(0);
        Nombre = c.getString(1);

        TotalProductos = c.getLong(2);
      }

    } catch (Exception e) {
      this.f.SendMail(cuenta, e);
      Funciones.CrashlyticsLogException(e);
    } finally {
      if (c != null) c.close();
    }
  }

}
