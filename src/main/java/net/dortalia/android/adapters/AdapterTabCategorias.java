/*
 * Supplies the pages of a ViewPager2, and getItemCount returns the tab count given at
 * construction. Every page receives the same order context in its arguments: company, branch,
 * session, currency, rate, notes, the take-order flag, and brand and manufacturer id lists.
 * Position 1 builds a TemporadaFragment with seleccion 1; every other position builds a
 * CategoriasFragment with seleccion 0.
 */
package net.dortalia.android.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import net.dortalia.android.fragments.CategoriasFragment;
import net.dortalia.android.fragments.TemporadaFragment;

public class AdapterTabCategorias extends FragmentStateAdapter {

    /**
     * Returned unchanged by getItemCount. If it is larger than 2, every page from index 2 on is
     * also a CategoriasFragment.
     */
    private final int numbersTab;

    private final long idempresa;
    private final long idempresasucursal;
    private final String idsession;
    private final String currency;
    private final String observaciones;
    private final boolean tomarpedido;

    final ArrayList<String> idmarcas;
    final ArrayList<String> idfabricantes;
    /**
     * Boxed, but it is always set from the constructor's primitive double, so the unboxing in
     * putDouble never sees null.
     */
    private final Double rate;

    public AdapterTabCategorias(FragmentActivity activity, int numbersTab, long idempresa, long idempresasucursal, String idsession, String observaciones, String currency, double rate, boolean tomarpedido, ArrayList<String> idmarcas, ArrayList<String> idfabricantes) {
        super(activity);
        this.numbersTab = numbersTab;
        this.idempresa = idempresa;
        this.idempresasucursal = idempresasucursal;
        this.idsession = idsession;
        this.currency = currency;
        this.observaciones = observaciones;
        this.tomarpedido = tomarpedido;
        this.idmarcas = idmarcas;
        this.idfabricantes = idfabricantes;
        this.rate = rate;

    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        // A new Bundle is built for each call, so pages never share one arguments object.
        Bundle bundle = new Bundle();
        bundle.putLong("idempresa", this.idempresa);
        bundle.putString("idsession", this.idsession);
        bundle.putString("currency", this.currency);
        bundle.putDouble("rate", this.rate);
        bundle.putBoolean("tomarpedido", this.tomarpedido);
        bundle.putString("observaciones", this.observaciones);
        bundle.putLong("idempresasucursal", this.idempresasucursal);
        bundle.putStringArrayList("idmarcas", this.idmarcas);
        bundle.putStringArrayList("idfabricantes", this.idfabricantes);

        // Only position 1 is special. Position 0, and any position above 1, falls to default, and
        // the seleccion value tells the fragment which page it is.
        switch (position) {
            case 1: {
                TemporadaFragment fragment = new TemporadaFragment();
                bundle.putInt("seleccion", 1);

                fragment.setArguments(bundle);
                return fragment;
            }
            default:
            {
                CategoriasFragment fragment = new CategoriasFragment();
                bundle.putInt("seleccion", 0);

                fragment.setArguments(bundle);
                return fragment;
            }
        }
    }

    @Override
    public int getItemCount() { return this.numbersTab; }
}
