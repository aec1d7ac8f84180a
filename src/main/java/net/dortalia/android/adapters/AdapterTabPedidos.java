/*
 * Builds the pages of an orders pager whose tabs depend on three flags for collection, warehouse
 * and requested products. createFragment walks nested checks on these flags to pick the fragment
 * for a position. The collection and warehouse fragments share one Bundle holding the tab name,
 * the search text and the company id, while the sync and out-of-stock fragments get no arguments.
 * getItemCount returns the count given to the constructor, so the caller must pass the tab count
 * that matches the flags; any position not matched falls back to the sync fragment.
 */
package net.dortalia.android.adapters;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import net.dortalia.android.fragments.PedidosEnAlmacenFragment;
import net.dortalia.android.fragments.PedidosProductosAgotadosFragment;
import net.dortalia.android.fragments.PedidosxCobrarFragment;
import net.dortalia.android.fragments.PedidosxSincronizarFragment;

public class AdapterTabPedidos extends FragmentStateAdapter {

    private static final String TAG = "AdapterTabPedidos";
    private final int numtabs;
    private final Bundle extras;
    private final boolean mostrar_cobro;
    private final boolean mostrar_almacen;
    private final boolean mostrar_productos_solicitados;

    /**
     * Search, tabName and idempresa live only in the Bundle, while the three flags are kept as
     * fields for createFragment to read.
     */
    public AdapterTabPedidos(@NonNull FragmentActivity fragment, int numtabs, long idempresa, String Search,
                             boolean mostrar_cobro, boolean mostrar_almacen, boolean mostrar_productos_solicitados, String tabName) {
        super(fragment);
        this.numtabs = numtabs;
        extras = new Bundle();
        extras.putString("tabName", tabName);
        extras.putString("search", Search);
        extras.putLong("idempresa", idempresa);
        this.mostrar_almacen = mostrar_almacen;
        this.mostrar_cobro = mostrar_cobro;
        this.mostrar_productos_solicitados = mostrar_productos_solicitados;
    }

    // Las pestañas visibles dependen de si se muestran cobro, almacén y productos solicitados
    @NonNull
    @Override
    public Fragment createFragment(int position) {

        // With no flag set every position yields the sync fragment, so a single tab is expected.
        if (!mostrar_cobro && !mostrar_almacen && !mostrar_productos_solicitados) {
            // Solo pedidos por sincronizar
            return new PedidosxSincronizarFragment();
        } else {
            // Reached when only warehouse is shown, giving the order sync then warehouse.
            if (!mostrar_cobro && !mostrar_productos_solicitados) {
                switch (position) {
                    case 0:
                        return new PedidosxSincronizarFragment();
                    case 1:
                        return pedidosEnAlmacenFragment();
                }

            } else {
                // Reaching this point means collection or requested products is shown; when
                // neither requested products nor warehouse is shown, the else branch below handles
                // collection alone.
                if (mostrar_productos_solicitados || mostrar_almacen) {
                    // Only requested products is shown, giving the order sync then out-of-stock.
                    if (!mostrar_cobro && !mostrar_almacen) {
                        switch (position) {
                            case 0:
                                return new PedidosxSincronizarFragment();
                            case 1:
                                return new PedidosProductosAgotadosFragment();
                        }
                    } else {
                        // Collection is hidden here, so both requested products and warehouse are
                        // shown: sync, out-of-stock, warehouse.
                        if (!mostrar_cobro) {
                            switch (position) {
                                case 0:
                                    return new PedidosxSincronizarFragment();
                                case 1:
                                    return new PedidosProductosAgotadosFragment();
                                case 2:
                                    return pedidosEnAlmacenFragment();
                            }
                        } else {
                            // Collection is shown and warehouse hidden, which forces requested
                            // products to be shown: collection, sync, out-of-stock.
                            if (!mostrar_almacen) {
                                switch (position) {
                                    case 0:
                                        return pedidosxCobrarFragment();
                                    case 1:
                                        return new PedidosxSincronizarFragment();
                                    case 2:
                                        return new PedidosProductosAgotadosFragment();
                                }
                            } else {
                                // Collection and warehouse are shown without requested products:
                                // collection, sync, warehouse.
                                if (!mostrar_productos_solicitados) {
                                    switch (position) {
                                        case 0:
                                            return pedidosxCobrarFragment();
                                        case 1:
                                            return new PedidosxSincronizarFragment();
                                        case 2:
                                            return pedidosEnAlmacenFragment();
                                    }

                                } else {
                                    // Todas las pestañas
                                    switch (position) {
                                        // Whenever collection is shown it takes position 0 and
                                        // sync moves to 1; otherwise sync is at 0.
                                        case 0:
                                            return pedidosxCobrarFragment();
                                        case 1:
                                            return new PedidosxSincronizarFragment();
                                        case 2:
                                            return new PedidosProductosAgotadosFragment();
                                        case 3:
                                            return pedidosEnAlmacenFragment();
                                    }

                                }

                            }

                        }

                    }
                } else {
                    // Solo cobro y sincronizar
                    switch (position) {
                        // Only collection is shown, giving the order collection then sync.
                        case 0:
                            return pedidosxCobrarFragment();
                        case 1:
                            return new PedidosxSincronizarFragment();
                    }
                }


            }
        }
        // Fallback for positions the chosen switch does not match, for example position 2 when
        // only warehouse is shown.
        return new PedidosxSincronizarFragment();
    }

    /**
     * The collection fragment receives the shared Bundle with tabName, search and idempresa.
     */
    private PedidosxCobrarFragment pedidosxCobrarFragment() {
        PedidosxCobrarFragment pedidosxCobrarFragment;
        pedidosxCobrarFragment = new PedidosxCobrarFragment();
        pedidosxCobrarFragment.setArguments(extras);
        return pedidosxCobrarFragment;
    }

    private PedidosEnAlmacenFragment pedidosEnAlmacenFragment() {

        PedidosEnAlmacenFragment pedidosEnAlmacenFragment;

        pedidosEnAlmacenFragment = new PedidosEnAlmacenFragment();
        // Gets the same Bundle instance that the collection fragment receives.
        pedidosEnAlmacenFragment.setArguments(extras);

        // The key listener only logs the key code and returns false, so the event is not consumed.
        if (pedidosEnAlmacenFragment.getView() != null) {
            pedidosEnAlmacenFragment.getView().setOnKeyListener((view, i, keyEvent) -> {
                Log.d(TAG, "onKey: " + i);
                return false;
            });
        }

        return pedidosEnAlmacenFragment;
    }

    @Override
    public int getItemCount() {
        // Must match the tabs implied by the flags: 1 with none set, 2 with one set, 3 with two
        // and 4 with all three.
        return this.numtabs;
    }
}
