// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	private boolean zOrderOnTop;

	public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
		this.zOrderOnTop = zOrderOnTop;
		return this;
	}

	public boolean getZOrderOnTop() {
		return zOrderOnTop;
	}
}
