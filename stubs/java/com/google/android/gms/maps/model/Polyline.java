// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line as drawn: a copy of the options' points at the time addPolyline was called. */
public final class Polyline {

	private final List<LatLng> points;
	private final float width;
	private final int color;
	private final boolean geodesic;

	public Polyline(PolylineOptions options) {
		points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
		width = options.getWidth();
		color = options.getColor();
		geodesic = options.isGeodesic();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	public boolean isGeodesic() {
		return geodesic;
	}
}
