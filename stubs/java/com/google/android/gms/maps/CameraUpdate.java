// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a new target (keeping the zoom), a whole position, or bounds to fit. */
public final class CameraUpdate {

	final LatLng target;
	final CameraPosition position;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, CameraPosition position, LatLngBounds bounds, int padding) {
		this.target = target;
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}

	CameraPosition applyTo(CameraPosition current, int width, int height) {
		if (position != null) {
			return position;
		}
		if (target != null) {
			return new CameraPosition(target, current.zoom);
		}
		// fit the bounds into the view (Web Mercator: 256 px world at zoom 0)
		double latSpan = Math.max(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude), 1e-9);
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lngSpan < 0) {
			lngSpan += 360;
		}
		lngSpan = Math.max(lngSpan / 360, 1e-9);
		double w = Math.max(width - 2 * padding, 1);
		double h = Math.max(height - 2 * padding, 1);
		double zoom = Math.min(Math.log(w / 256 / lngSpan), Math.log(h / 256 / latSpan)) / Math.log(2);
		zoom = Math.max(2, Math.min(21, zoom));
		return new CameraPosition(bounds.getCenter(), (float) zoom);
	}

	private static double mercatorY(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return (1 - Math.log((1 + s) / (1 - s)) / (2 * Math.PI)) / 2;
	}
}
