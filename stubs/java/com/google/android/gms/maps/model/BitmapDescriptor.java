// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps.model;

/** A marker image; the stand-in keeps only the hue of a default marker. */
public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	public float getHue() {
		return hue;
	}
}
