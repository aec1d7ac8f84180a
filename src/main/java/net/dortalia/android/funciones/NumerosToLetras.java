package net.dortalia.android.funciones;

/**
 * Spanish words for a whole amount, as written on receipts: 1234 gives "mil doscientos treinta y
 * cuatro". Zero gives "", so the caller decides how to write it. A one is "un" before mil and
 * millones ("veintiún mil") and "uno" at the end, where no noun follows ("veintiuno").
 */
public class NumerosToLetras {

	private static final String[] UNIDADES = {"", "un", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve",
			"diez", "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete", "dieciocho", "diecinueve",
			"veinte", "veintiún", "veintidós", "veintitrés", "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve"};
	private static final String[] DECENAS = {"", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta", "ochenta", "noventa"};
	private static final String[] CENTENAS = {"", "ciento", "doscientos", "trescientos", "cuatrocientos", "quinientos", "seiscientos",
			"setecientos", "ochocientos", "novecientos"};

	public String convertir(long numero) {
		if (numero <= 0)
			return "";
		return grupos(numero, true).trim();
	}

	private String grupos(long numero, boolean alFinal) {
		long millones = numero / 1000000;
		long miles = (numero % 1000000) / 1000;
		long resto = numero % 1000;
		StringBuilder texto = new StringBuilder();

		if (millones == 1)
			texto.append("un millón ");
		else if (millones > 1)
			texto.append(grupos(millones, false).trim()).append(" millones ");

		if (miles == 1)
			texto.append("mil ");
		else if (miles > 1)
			texto.append(centenas((int) miles)).append(" mil ");

		if (resto > 0)
			texto.append(alFinal ? uno(centenas((int) resto)) : centenas((int) resto));

		return texto.toString();
	}

	private String uno(String texto) {
		if (texto.endsWith("veintiún"))
			return texto.substring(0, texto.length() - "veintiún".length()) + "veintiuno";
		return texto.endsWith("un") ? texto + "o" : texto;
	}

	private String centenas(int numero) {
		if (numero == 100)
			return "cien";
		String texto = CENTENAS[numero / 100];
		int decenas = numero % 100;
		if (decenas == 0)
			return texto;
		return (texto.isEmpty() ? "" : texto + " ") + decenas(decenas);
	}

	private String decenas(int numero) {
		if (numero < 30)
			return UNIDADES[numero];
		String texto = DECENAS[numero / 10];
		return numero % 10 == 0 ? texto : texto + " y " + UNIDADES[numero % 10];
	}
}
