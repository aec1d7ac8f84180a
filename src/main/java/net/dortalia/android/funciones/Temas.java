/*
 * Maps a theme name string to a style resource, with the same three icon drawables in every case.
 */
package net.dortalia.android.funciones;

import net.dortalia.android.R;

public class Temas
{
	public final int Tema;
	public final int IconBack;
	public final int IconRow;
	public final int IconDortaLia;

	Temas(String value)
	{
		IconBack = R.drawable.icon_back;
		value = (value == null ? "" : value);
		IconRow = R.drawable.icon_row;
		IconDortaLia = R.drawable.icon_action_transparente;

		// Null becomes "" first so the switch cannot throw. Any unlisted value, including "",
		// falls back to AppThemeBlack.
		switch (value)
		{
			case "oscuro":
				Tema = R.style.AppThemeNight;
				break;
			case "blue":
				Tema = R.style.AppThemeBlue;
				break;
			case "grey":
				Tema = R.style.AppThemeGrey;
				break;
			case "red":
				Tema = R.style.AppTheme;
				break;
			default:
				Tema = R.style.AppThemeBlack;
				break;
		}
	}
}
