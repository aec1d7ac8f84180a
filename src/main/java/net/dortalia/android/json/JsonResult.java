/*
 * Holds an operation outcome (error flag, message, stack text and an id), starting as no error.
 */
package net.dortalia.android.json;

import androidx.annotation.Keep;

@SuppressWarnings("RedundantSuppression")
@Keep
public class JsonResult {

    public boolean tieneError = false;
    public String message = "";
    public String stack = "";
    public long id = 0L;

}
