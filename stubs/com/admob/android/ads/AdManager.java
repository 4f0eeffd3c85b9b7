/* Stand-in for the AdMob SDK (an ad service, not rebuilt here): keeps the ad settings and shows no ads. */
package com.admob.android.ads;

public class AdManager {
	private static String publisherId;
	private static String[] testDevices;

	public static void setPublisherId(String id) {
		if (id == null || !id.matches("\\w+")) {
			throw new IllegalArgumentException("Not a publisher id: " + id);
		}
		publisherId = id;
	}

	public static String getPublisherId() {
		return publisherId;
	}

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
