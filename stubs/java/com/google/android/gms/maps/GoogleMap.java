// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
// Nothing is rendered; the map keeps what was drawn (markers, polylines, camera, my-location
// switch) so a run or a test can read it back.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final SupportMapFragment fragment;
	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);
	private boolean myLocationEnabled;
	private OnMapLoadedCallback mapLoadedCallback;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		View view = fragment.getView();
		cameraPosition = update.applyTo(cameraPosition, view == null ? 0 : view.getWidth(),
				view == null ? 0 : view.getHeight());
	}

	/** No animation is drawn: the camera ends where the animation would. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** As the SDK: needs a location permission, else SecurityException. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && fragment.getContext() != null
				&& fragment.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& fragment.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** The callback runs once, on the main thread, after the map's view exists. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		fragment.whenViewExists(new Runnable() {
			@Override
			public void run() {
				OnMapLoadedCallback loaded = mapLoadedCallback;
				mapLoadedCallback = null;
				if (loaded != null) {
					loaded.onMapLoaded();
				}
			}
		});
	}

	/** Hands a blank bitmap of the map view's size (at least 1x1) to the callback on the main thread. */
	public void snapshot(final SnapshotReadyCallback callback) {
		fragment.whenViewExists(new Runnable() {
			@Override
			public void run() {
				View view = fragment.getView();
				int width = view == null ? 1 : Math.max(1, view.getWidth());
				int height = view == null ? 1 : Math.max(1, view.getHeight());
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(0xFFFFFFFF);
				callback.onSnapshotReady(bitmap);
			}
		});
	}

	/** What is on the map now (stand-in only: the SDK draws it instead). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}
}
