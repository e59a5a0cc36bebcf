// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private static boolean initialized = false;

	private MapsInitializer() {
	}

	/** Returns 0 (SUCCESS), as the SDK does once its services are at hand. */
	public static synchronized int initialize(Context context) {
		if (context == null) {
			throw new NullPointerException("Context is null");
		}
		initialized = true;
		return 0;
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}
}
