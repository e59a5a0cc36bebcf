// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> owner;
	private final LatLng position;
	private final String title;

	/** owner: the list of markers on the map the marker is drawn on. */
	public Marker(List<Marker> owner, MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("a position is required.");
		}
		this.owner = owner;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	/** Takes the marker off its map. */
	public void remove() {
		owner.remove(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
