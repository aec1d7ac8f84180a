/*
 * Supplies the pages of a client tab pager, with one fragment for each position. Position 0 and
 * any unknown position get a ClientesFragment, 1 a VistasFragment and 2 a FormClientesFragment,
 * but when the profile flag is set every position gets ClientesFragment. The page count is fixed
 * in the constructor, so it must agree with the positions handled in createFragment.
 */
package net.dortalia.android.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import net.dortalia.android.fragments.ClientesFragment;
import net.dortalia.android.fragments.FormClientesFragment;
import net.dortalia.android.fragments.VistasFragment;

public class AdapterTabClientes extends FragmentStateAdapter {

    private final int numberTabs;
    private final Bundle extras;
    private final boolean perfil_no_autorizado;

    public AdapterTabClientes(@NonNull FragmentActivity fragmentActivity,
                              int numberTabs, boolean acciontomarpedido, int showfiltro, String filtro, boolean perfil_no_autorizado) {
        super(fragmentActivity);
        this.numberTabs = numberTabs;
        this.perfil_no_autorizado = perfil_no_autorizado;

        // The Bundle is built once, and the same instance is handed to every ClientesFragment and
        // VistasFragment this adapter creates.
        this.extras = new Bundle();
        this.extras.putBoolean("acciontomarpedido", acciontomarpedido);
        this.extras.putInt("showfiltro", showfiltro);
        this.extras.putString("filtro", filtro);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        ClientesFragment fragmentClientes;
        VistasFragment fragmentVistas;

        // With this flag set the position is ignored: for example, numberTabs 3 would show three
        // client lists.
        if (perfil_no_autorizado){
            fragmentClientes = new ClientesFragment();
            fragmentClientes.setArguments(extras);
            return fragmentClientes;
        }

        switch (position){
            case 0:
                fragmentClientes = new ClientesFragment();
                fragmentClientes.setArguments(extras);
                return fragmentClientes;
            case 1:
                fragmentVistas = new VistasFragment();
                fragmentVistas.setArguments(extras);
                return fragmentVistas;
            case 2:
                // The form tab is the only one created without the shared arguments.
                return new FormClientesFragment();
        }

        // Reached for positions outside 0 to 2, for example position 3 when numberTabs is 4.
        fragmentClientes = new ClientesFragment();
        fragmentClientes.setArguments(extras);
        return fragmentClientes;


    }

    @Override
    public int getItemCount() {
        return this.numberTabs;
    }
}
