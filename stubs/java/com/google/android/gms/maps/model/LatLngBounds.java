// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * Unlike the Maps SDK, which throws IllegalArgumentException when the southwest latitude is
	 * north of the northeast latitude, this stub accepts any pair of corners without checking.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double lng = (southwest.longitude + northeast.longitude) / 2;
		if (southwest.longitude > northeast.longitude) {
			lng += 180;
		}
		return new LatLng((southwest.latitude + northeast.latitude) / 2, lng);
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			if (Double.isNaN(west)) {
				west = point.longitude;
				east = point.longitude;
			} else if (!contains(point.longitude)) {
				// widen towards the nearer side
				if (((west - point.longitude) + 360) % 360 < ((point.longitude - east) + 360) % 360) {
					west = point.longitude;
				} else {
					east = point.longitude;
				}
			}
			return this;
		}

		private boolean contains(double lng) {
			return west <= east ? west <= lng && lng <= east : west <= lng || lng <= east;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
