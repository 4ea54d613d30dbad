package com.belrorix.library.gallery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Network checks used before a fetch.
 */
public class NetworkUtil {

	/**
	 * True when the system reports a connected active network.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service the device counts as offline rather than throwing.
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * True when some network interface other than loopback is up and has an address.
	 */
	public static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// Loopback is always up and has an address, so counting it would report every
				// device as online.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
					// Any address counts, including a local-only one, so true does not prove the
					// internet can be reached.
					if (addresses.hasMoreElements()) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// Any failure while listing interfaces is logged and treated as offline.
			LogUtil.logError(NetworkUtil.class, e.toString());
		}
		return false;
	}
}
