package com.lanmelix.imaxintervaltrainer;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanmelix.tracking.GpxParser;
import com.lanmelix.tracking.TimedPosition;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks a .gpx with FileBrowser and stores its track as a saved workout named by its first
 * timestamp: summary (.txt), .csv and .gpx through WorkoutStore and a row in the database, as a
 * recorded workout is saved. Then opens it on ViewMap.
 */
public class WorkoutImport extends Activity {

	static final int PICK_GPX = 1;
	AppGlobalVariables appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = AppGlobalVariables.getInstance();
		if (savedInstanceState == null)
			startActivityForResult(new Intent(this, FileBrowser.class), PICK_GPX);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_GPX && resultCode == RESULT_OK && data != null) {
			String startTimeMillis = importGpx(new File(data.getData().getPath()));
			if (startTimeMillis != null) {
				Intent intent = new Intent(this, ViewMap.class);
				intent.setData(Uri.fromFile(new File(AppGlobalVariables.externalFilesDir, startTimeMillis)));
				startActivity(intent);
			}
		}
		finish();
	}

	/**
	 * Returns the start millis that names the saved workout, or null when the file holds no track
	 * points.
	 */
	String importGpx(File gpxFile) {
		GpxParser gpx = new GpxParser(gpxFile.getPath());
		ArrayList<Location> points = new ArrayList<Location>();
		String trackName = null;
		if (gpx.parse()) {
			for (GpxParser.TrackSegment segment : gpx.getSegments()) {
				if (trackName == null)
					trackName = segment.getName();
				for (TimedPosition position : segment.getPositions()) {
					Location point = new Location(LocationManager.GPS_PROVIDER);
					point.setTime(position.getTimestamp());
					point.setLatitude(position.getLatitude());
					point.setLongitude(position.getLongitude());
					if (position.isAltitudeSet())
						point.setAltitude(position.getAltitude());
					points.add(point);
				}
			}
		}
		if (points.isEmpty()) {
			Toast.makeText(this, gpxFile.getName() + ": no track points to import", Toast.LENGTH_LONG).show();
			return null;
		}
		Log.d("WorkoutImport", gpxFile.getName() + ": " + points.size() + " points");

		// WorkoutStore works on the global track: the summary takes its ends and the distance.
		AppGlobalVariables.trackPoints = points;
		AppGlobalVariables.totalDistance = 0;
		for (int i = 1; i < points.size(); i++)
			AppGlobalVariables.totalDistance += points.get(i).distanceTo(points.get(i - 1));
		// The track's name is the description, without commas as Route keeps it; the label the
		// workout screens use is put back afterwards.
		String label = AppGlobalVariables.exerciseLabel;
		AppGlobalVariables.exerciseLabel = (trackName != null && trackName.length() > 0)
				? trackName.replace(",", ".") : AppGlobalVariables.exercise;

		WorkoutStore.updateWorkoutTimes(points);
		WorkoutStore.saveWorkout(points);
		String summary = WorkoutStore.readSummary();
		AppGlobalVariables.exerciseLabel = label;
		if (summary == null)
			return null;
		appState.database.insertWorkout(summary + "," + "0");
		Toast.makeText(this, gpxFile.getName() + " imported", Toast.LENGTH_SHORT).show();
		return String.valueOf(AppGlobalVariables.startTimeMillis);
	}
}
