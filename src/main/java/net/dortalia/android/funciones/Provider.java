/*
 * An app-specific FileProvider subclass with no behaviour of its own.
 */
package net.dortalia.android.funciones;

import androidx.core.content.FileProvider;

public class Provider extends FileProvider {	}
