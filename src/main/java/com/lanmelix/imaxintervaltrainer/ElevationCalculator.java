package com.lanmelix.imaxintervaltrainer;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the elevation service for the elevation of each point of a workout's path, sums the climb
 * (rises only) and stores it, in whole metres, as the workout's elevation in the database.
 */
public class ElevationCalculator {

	// lookup in the shape of the Open-Elevation API
	static final String ELEVATION_URL = "http://elevation.example/api/v1/lookup";

	String startTime;

	public ElevationCalculator(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * Runs in the background; the climb is stored when every point got an elevation, else nothing
	 * is stored, so the next opening of the workout asks again.
	 */
	public void fetchElevationPath(List<Location> path) {
		new ElevationTask().execute(new ArrayList<Location>(path));
	}

	private class ElevationTask extends AsyncTask<List<Location>, Void, Double> {

		@Override
		protected Double doInBackground(List<Location>... paths) {
			List<Location> path = paths[0];
			double climb = 0;
			try {
				JSONArray locations = new JSONArray();
				for (Location l : path) {
					locations.put(new JSONObject().put("latitude", l.getLatitude()).put("longitude", l.getLongitude()));
				}
				JSONArray results = new JSONObject(postJson(ELEVATION_URL,
						new JSONObject().put("locations", locations).toString())).getJSONArray("results");
				if (results.length() != path.size()) {
					Log.d("ElevationCalculator", results.length() + " elevations for " + path.size() + " points");
					return null;
				}
				// only rises count
				for (int i = 1; i < results.length(); i++) {
					double rise = results.getJSONObject(i).getDouble("elevation")
							- results.getJSONObject(i - 1).getDouble("elevation");
					if (rise > 0) {
						climb += rise;
					}
				}
			} catch (Exception e) {
				Log.d("ElevationCalculator", "no elevation: " + e.getMessage());
				return null;
			}
			return climb;
		}

		@Override
		protected void onPostExecute(Double climb) {
			if (climb != null) {
				AppGlobalVariables.getInstance().database.updateElevation(startTime,
						String.valueOf(Math.round(climb)));
			}
		}
	}

	private static String postJson(String page, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder result = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
			return result.toString();
		} finally {
			connection.disconnect();
		}
	}
}
