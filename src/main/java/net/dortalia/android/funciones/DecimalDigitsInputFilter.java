/*
 * Builds an input filter for numeric EditText fields. It rejects a whole typed or pasted chunk if
 * any character is not allowed, shows a short message, and adds the filter after the field's
 * existing filters.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import net.dortalia.android.R;

class DecimalDigitsInputFilter {
    final Context context;
    final Funciones f;
    public DecimalDigitsInputFilter(Context c, Funciones at) {
        context = c;
        f = at;
    }
    public InputFilter[] get(EditText myEdit, boolean acceptFractional, boolean acceptNegative) {
        // Returning "" drops the whole inserted chunk, while null keeps it unchanged; newlines
        // always pass.
        InputFilter imMiFiltro = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                var c = source.charAt(i);
                var cc = Character.toString(c);
                var skip = cc.equals("\n");

                if (!acceptFractional && !skip && (cc.equals(".") || cc.equals(","))) {
                    f.MensajeCorto(context, R.string.CaracterDecimalNoValido);
                    return "";
                }

                if (!acceptNegative && !skip && cc.equals("-")) {
                    f.MensajeCorto(context, R.string.CaracterNegativoNoValido);
                    return "";
                }

                // Only digits, '.', ',' and '-' get past this check; the earlier checks already
                // refuse separators or minus when those are turned off.
                if (!Character.isDigit(c) && !skip && !cc.equals(".") && !cc.equals(",") && !cc.equals("-")) {
                    f.MensajeCorto(context, R.string.CaracterNumericoNoValido);
                    return "";
                }
            }
            return null;
        };

        // The field is not changed here; the caller must pass the returned array to setFilters.
        var old = myEdit.getFilters();
        var newf = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, newf, 0, old.length);
        newf[old.length] = imMiFiltro;

        return newf;
    }
}
