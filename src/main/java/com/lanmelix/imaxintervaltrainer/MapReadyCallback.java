package com.lanmelix.imaxintervaltrainer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

class MapReadyCallback implements OnMapReadyCallback {

	ViewMap_fragment fragment;
	public MapReadyCallback(ViewMap_fragment context) {
		fragment = context;
	}

	@Override
	public void onMapReady(GoogleMap googleMapReady) {
		try {


			fragment.googleMap = googleMapReady;
			fragment.googleMap.setOnMapLoadedCallback(fragment.mapLoadedCallback);
			fragment.drawTrack(fragment.workoutPath + ".gpx");
		} catch (IllegalStateException illegalStateException) {
			// Draw the track once the map has finished loading.
			fragment.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					fragment.drawTrack(fragment.workoutPath + ".gpx");
				}
			});
		}

	}
}
