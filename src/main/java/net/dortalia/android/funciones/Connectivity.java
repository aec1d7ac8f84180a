package net.dortalia.android.funciones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import net.dortalia.android.enumeradores.Config;

/**
 * Network state checks used before talking to the server.
 */
public final class Connectivity {

	private Connectivity() {
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * Connected through Wi-Fi, Ethernet or a fast mobile network. The setup option
	 * check_connection_fast other than "1" turns the speed check off.
	 */
	public static boolean isConnectedFast(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info == null || !info.isConnected())
			return false;
		if (!Configuracion.get(context, Config.check_connection_fast).equals("1"))
			return true;
		return isConnectionFast(info.getType(), info.getSubtype());
	}

	private static boolean isConnectionFast(int type, int subType) {
		if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET)
			return true;
		if (type != ConnectivityManager.TYPE_MOBILE)
			return false;
		switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return false;
			default:
				// EVDO, HSPA, UMTS, LTE, NR and later are fast enough.
				return true;
		}
	}
}
