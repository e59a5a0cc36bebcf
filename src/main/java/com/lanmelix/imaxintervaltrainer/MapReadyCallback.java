/*
 * Hands the ready map to the owning ViewMap_fragment, registers its load callback and draws the
 * workout's .gpx track. If that throws IllegalStateException, only the drawing is deferred, to a
 * load callback that replaces the first one.
 */
package com.lanmelix.imaxintervaltrainer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class MapReadyCallback implements OnMapReadyCallback {

	ViewMap_fragment activity;
	public MapReadyCallback(ViewMap_fragment activity) {
		this.activity = activity;
	}

	@Override
	public void onMapReady(GoogleMap googleMapReady) {
		try {


			activity.googleMap = googleMapReady;
			// Registered before drawing so the activity's snapshot-and-upload step runs once the
			// map finishes loading.
			activity.googleMap.setOnMapLoadedCallback(activity.mapLoadedCallback);
			activity.drawTrack(activity.workoutPath + ".gpx");
		} catch (IllegalStateException illegalStateException) {
			// Draw the track once the map has finished loading.
			activity.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					activity.drawTrack(activity.workoutPath + ".gpx");
				}
			});
		}

	}
}
