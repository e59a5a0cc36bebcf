// Stand-in for the Google Maps SDK renderer (not served): only the members the app calls.
// The fragment shows a plain View in place of the rendered map and hands the same GoogleMap
// to every getMapAsync caller once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> pending = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		for (Runnable r : pending) {
			handler.post(r);
		}
		pending.clear();
		return view;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("getMapAsync() must be called on the main thread");
		}
		whenViewExists(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	/** Posts the task on the main thread now if the map view exists, else once it is created. */
	void whenViewExists(Runnable task) {
		if (getView() != null) {
			handler.post(task);
		} else {
			pending.add(task);
		}
	}
}
