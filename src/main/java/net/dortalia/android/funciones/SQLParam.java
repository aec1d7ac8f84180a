/*
 * Pairs a SQL string with its bound parameters, both starting empty.
 */
package net.dortalia.android.funciones;

class SQLParam
{
	String SQL = "";
	String[] Params = new String[0];
}
