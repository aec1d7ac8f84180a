/*
 * Builds currency entries from settings held on Funciones: parallel arrays of quoted codes, their
 * rate strings and three tax-rate arrays. getLista returns entries holding only code and rate;
 * getDatos fills this object's code, rate and tax rates for one currency.
 */
package net.dortalia.android.funciones;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Monedas {

  public String ISO;
  public double Rate;

  public double TasaNormal;
  public double TasaReducida1;
  public double TasaReducida2;

  private Funciones f;

  public Monedas(Funciones funciones) {
    f = funciones;
  }

  private Monedas(String iso, double rate) {
    ISO = iso;
    Rate = rate;
  }

  public List<Monedas> getLista() {
    List<Monedas> list = new ArrayList<>();

    boolean mostrarMonedaBase = f.MostrarMonedaBase;

    String monedaBase = f.MonedaBase;

    String[] monedasCotizadas = f.MonedasCotizadas;
    String[] valoresCotizadas = f.MonedasCotizadasValores;

    // The base entry with rate 1 is added only after this check, so missing quoted arrays yield an
    // empty list even when the base should show.
    if (monedasCotizadas == null || valoresCotizadas == null) return list;

    if (mostrarMonedaBase) list.add(new Monedas(monedaBase, 1));

    for (int i = 0; i < monedasCotizadas.length; i++) {
      if (!f.EsVacio(monedasCotizadas[i])) {
        double valor = f.FixDouble(valoresCotizadas[i], 4);
        list.add(new Monedas(monedasCotizadas[i], valor));
      }
    }

    return list;
  }

  public void getDatos(String moneda) {
    String monedaBase = this.f.MonedaBase;

    // monedaBase.equals(null) is false, so a null code reaches the base branch through the second
    // test.
    if (monedaBase.equals(moneda) || moneda == null) {

      ISO = monedaBase;
      Rate = 1;

      //noinspection ConstantConditions
      TasaNormal = f.FixDouble(f.MonedaTasaNormal[0]);
      //noinspection ConstantConditions
      TasaReducida1 = f.FixDouble(f.MonedaTasaReducida1[0]);
      //noinspection ConstantConditions
      TasaReducida2 = f.FixDouble(f.MonedaTasaReducida2[0]);

      return;
    }

    String[] monedasCotizadas = f.MonedasCotizadas;
    String[] valoresCotizadas = f.MonedasCotizadasValores;

    String[] MonedaTasaNormal = f.MonedaTasaNormal;
    String[] MonedaTasaReducida1 = f.MonedaTasaReducida1;
    String[] MonedaTasaReducida2 = f.MonedaTasaReducida2;

    // las tasas tienen la moneda base en la posición 0
    for (int i = 0; i < monedasCotizadas.length; i++)
      if (moneda.equals(monedasCotizadas[i]) && !f.EsVacio(monedasCotizadas[i])) {
        // For codes {"USD","GBP"}, GBP is i=1 and reads its tax rates from index 2.
        ISO = monedasCotizadas[i];
        Rate = f.FixDouble(valoresCotizadas[i], 4);
        TasaNormal = f.FixDouble(MonedaTasaNormal[i + 1]);
        TasaReducida1 = f.FixDouble(MonedaTasaReducida1[i + 1]);
        TasaReducida2 = f.FixDouble(MonedaTasaReducida2[i + 1]);
        break;
      }

    // An unknown code leaves Rate at its previous value, 0 on a fresh object, and that or a rate
    // parsing to 0 ends as 1; tax rates stay unchanged.
    if (Rate==0) Rate = 1;
  }


}
