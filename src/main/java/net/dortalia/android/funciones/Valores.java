/*
 * Holds an option name and its value, both starting as empty strings.
 */
package net.dortalia.android.funciones;

class Valores {

    public String Opcion = "";
    public String Valor = "";

}
