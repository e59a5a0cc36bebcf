// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line as drawn: a copy of the options' points at the time addPolyline was called. */
public final class Polyline {

	private final List<LatLng> points;

	public Polyline(PolylineOptions options) {
		points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
