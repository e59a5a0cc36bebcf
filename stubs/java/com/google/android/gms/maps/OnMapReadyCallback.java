// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
