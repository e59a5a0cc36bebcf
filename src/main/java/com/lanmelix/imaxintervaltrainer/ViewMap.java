/*
 * Shows one recorded workout and offers ways to upload or share it. onCreate takes the file path
 * from the launching intent and starts uploads of its .gpx and .txt companions. On a fresh start,
 * onResume (or onRestoreInstanceState after a restore) derives basePath and fileNameParts, binds
 * the text views and has parseWorkout fill them from the first line of the .txt file.
 * setUpMapIfNeeded then gets the map asynchronously, draws the .gpx track, snapshots the loaded
 * map to a JPEG for upload and zooms to the route. The click and menu handlers read the fields
 * that this setup left behind: activityType, workoutName, routeUrl, basePath and fileNameParts.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import com.lanmelix.client.WebClient;
import com.lanmelix.endomondo.FileUploader;
import com.lanmelix.endomondo.EndomondoClient;
import com.lanmelix.session.GarminSession;
import com.lanmelix.session2.StravaClient;
import com.lanmelix.tracking.GpxParser;
import com.lanmelix.tracking.TimedPosition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The public methods whose names start with an underscore take a View, the signature Android uses
 * for click handlers declared in a layout; onOptionsItemSelected also calls several of them with a
 * throwaway View.
 */
public class ViewMap extends android.support.v7.app.AppCompatActivity {
	/**
	 * Data URI of the launching intent; its path becomes filePath.
	 */
	Uri fileUri;
	/**
	 * Companion files are found by appending an extension to this path, while basePath cuts the
	 * name at its first dot: for "/w/1500.x", filePath + ".gpx" is "/w/1500.x.gpx" but basePath +
	 * ".gpx" is "/w/1500.gpx".
	 */
	String filePath;
	/**
	 * Start time from field 4, formatted by parseWorkout as weekday, day, month and two-digit
	 * year.
	 */
	String startDate;
	/**
	 * Elevation text read from the database by workout key; "" or "0" makes parseWorkout request
	 * an elevation fetch.
	 */
	String elevation;
	/**
	 * Raw start time in epoch milliseconds as text; it keys both directionUrl and routeUrl.
	 */
	String startTimestamp;

	/**
	 * A new wrapper is returned on every call, so every resource lookup, including the action bar
	 * colour in onCreate, passes through the flag override.
	 */
	@Override
	public android.content.res.Resources getResources() {
		return new SplitBarResources(super.getResources());
	}

	// Reports the system "split_action_bar_is_narrow" flag as true
	private class SplitBarResources extends android.content.res.Resources {
		/**
		 * Stays 0 when the framework has no resource of that name, because getIdentifier returns 0
		 * in that case.
		 */
		private int splitBarNarrowId = 0;

		SplitBarResources(android.content.res.Resources res) {
			super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
			// Looked up in the system resources, because the flag is a framework resource and not
			// an app resource.
			splitBarNarrowId = android.content.res.Resources.getSystem()
					.getIdentifier("split_action_bar_is_narrow", "bool", "android");
		}

		@Override
		public boolean getBoolean(int id) {
			// Only the one framework flag is forced to true; every other boolean id is answered by
			// the wrapped resources.
			if (splitBarNarrowId == id) {
				return true;
			}
			return super.getBoolean(id);
		}
	}

	/**
	 * Set only when onCreate runs without saved state and cleared in onPause, so the one-time
	 * setup in onResume runs once and later resumes only rerun setUpMapIfNeeded.
	 */
	boolean resumePending;

	/**
	 * Set to this in the constructor; the MapMyRun runnable and _strava use it as the Context.
	 */
	Context context;

	/**
	 * Field 2 of the summary line; the upload handlers URL-encode it as the description.
	 */
	String workoutName;

	File parentDir;
	File openedFile;
	/**
	 * Parent directory plus the file name up to its first dot, with no extension; uploads and
	 * shares add ".gpx", ".txt" or ".jpeg".
	 */
	String basePath;

	NumberFormat numberFormat;
	/**
	 * Always two decimals, so 12.3456 is shown as "12.35".
	 */
	NumberFormat distanceFormat;

	TextView nameView;
	TextView resumeView;
	TextView distanceView;
	TextView durationView;
	/**
	 * Stays null until onMapReady, and setUpMapIfNeeded requests the map only while it is null.
	 */
	private GoogleMap googleMap;
	TextView speedView;
	TextView elevationView;

	/**
	 * Process-wide singleton that holds the database, service tokens, the app context and the
	 * external files directory used by this screen.
	 */
	static AppGlobalVariables globals = AppGlobalVariables.getInstance();
	FrameLayout frame;

	/**
	 * Loaded from the .gpx file in parseWorkout; its totals override the summary line, and
	 * showSplits reads its split lists, so showSplits needs a parse that got that far.
	 */
	Workout gpxTrack;

	/**
	 * Assigned in onCreate so that the static uploadToStrava and the MapMyRun handler can post
	 * work to the UI thread; the instance created last wins.
	 */
	static Activity activity;

	static final WebAuthHelper uploadHelper = new WebAuthHelper();

	/**
	 * Null until drawRoute has built bounds from at least one point; onMapLoaded zooms only when
	 * it is set.
	 */
	LatLngBounds routeBounds = null;

	/**
	 * The file name split on dots; element 0 is the workout key for database lookups and the base
	 * name for the .gpx, .jpeg and .png files.
	 */
	String[] fileNameParts;
	/**
	 * "1" marks an indoor workout, as read from the database; uploadToGarmin then appends "Indoor"
	 * to the activity type.
	 */
	String indoorFlag = "0";
	double distanceMeters;
	String endTime;

	/**
	 * Field 1 of the summary line; the upload handlers map it to each service's numeric sport id.
	 */
	String activityType;

	/**
	 * Reads a comma-separated summary line. Field 0 is a time text whose first 8 characters are
	 * shown as the start, 1 is the activity type, 2 the name, 3 the text shown after "completed
	 * in", 4 and 5 are start and end epoch milliseconds, 6 to 9 are two coordinate pairs and 10
	 * (with 11) is the distance. A null or short line throws, and the callers catch it.
	 */
	private void parseWorkout(String fileContent) {
		String[] fields = fileContent.split(",");

		activityType = fields[1];
		workoutName = fields[2];
		startTimestamp = fields[4];
		String lastPoints = fields[6] + "," + fields[7] + "|" + fields[8] + "," + fields[9];
		// Page address keyed by the raw start timestamp.
		directionUrl = "http://apps.trainingsite.example/showworkoutdirection.php?" + startTimestamp;
		Log.d("URL_MAP ", directionUrl);
		// Both formatters use the device's default locale and time zone.
		SimpleDateFormat dt = new SimpleDateFormat("EEEE, dd MMM/yy");
		SimpleDateFormat tt = new SimpleDateFormat("HH:mm:ss");

		startDate = dt.format(new Date(Long.valueOf(fields[4])));
		endTime = tt.format(new Date(Long.valueOf(fields[5])));
		// Duration in milliseconds, replaced below by the GPX total when the track loads.
		long duration = Long.parseLong(fields[5]) - Long.parseLong(fields[4]);
		// With 11 fields, field 10 is the distance in meters. Otherwise the distance was written
		// with a comma as decimal separator, so fields 10 and 11 are rejoined as kilometres: "5"
		// and "23" give 5.23 km, which is 5230 m. Any fields after 11 are ignored.
		if (fields.length == 11) {
			distanceMeters = Double.parseDouble(fields[10]);
		} else {
			distanceMeters = Double.parseDouble(fields[10] + "." + fields[11]) * 1000;
		}

		elevation = globals.database.getElevation(fileNameParts[0]);
		gpxTrack = new Workout(fileNameParts[0] + ".gpx");

		// When the GPX track loads, its duration and distance replace the summary values.
		if (gpxTrack.load()) {
			duration = gpxTrack.totalDuration;
			distanceMeters = gpxTrack.totalDistance;
			// The fetch is only started here; the view below still shows the value just read from
			// the database.
			if (elevation.equals("") || elevation.equals("0")) {
				ElevationCalculator ec = new ElevationCalculator(fileNameParts[0]);
				ec.fetchElevationPath(gpxTrack.locations);
			}
		}
		nameView.setText(fields[1] + ":" + fields[2] + " on " + startDate);
		durationView.setText("ACTIVE" + "\n" + AppUtils.formatDuration(duration));
		// substring throws when field 0 is shorter than 8 characters, and the caller shows the
		// message as a toast.
		resumeView.setText("START:" + fields[0].substring(0, 8) + "| END:" + endTime);
		// Meters to kilometres: 5230 m shows as "5.23 Km".
		distanceView.setText("DISTANCE" + "\n" + distanceFormat.format(distanceMeters / 1000) + " Km");
		elevationView.setText("ELEVATION" + "\n" + elevation + " mts");
		// duration / 1000 is long division and drops partial seconds, and m/s times 3.6 gives
		// km/h: 5230 m over 1800000 ms is 1800 s, 2.906 m/s, shown as "10.46 km/h". A duration
		// under one second divides by zero as a double, which gives Infinity or NaN and does not
		// throw.
		speedView.setText(
				"SPEED" + "\n" + distanceFormat.format((distanceMeters / (duration / 1000)) * 3.6) + " km/h");

		String tri = fields[1];
		String tit = fields[2] + " completed in " + fields[3];
		String btrans = fields[0];
		String now = startDate;

		try {
			tri = URLEncoder.encode(tri, "UTF-8");
			tit = URLEncoder.encode(tit, "UTF-8");
			btrans = URLEncoder.encode(btrans, "UTF-8");
			now = URLEncoder.encode(now, "UTF-8");

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Does nothing unless the Garmin login was already confirmed. Each call builds a new session
	 * from the stored credentials, with "unset" as the default. The upload returns the new
	 * activity id, or null on failure, and that choice picks the success page with a link or the
	 * failure message.
	 */
	private void uploadToGarmin() {
		if (globals.garminOk) {
			if (indoorFlag.equals("1")) {
				activityType = activityType + "Indoor";
			}
			SharedPreferences values = PreferenceManager.getDefaultSharedPreferences(this);
			globals.garminSession = new GarminSession(values.getString("garminUser", "unset"),
					values.getString("garminPass", "unset"));
			String activityId = globals.garminSession.uploadActivity(this, new File(basePath + ".gpx"));
			if (activityId != null) {
				globals.garminSession.updateActivity(this, activityId, activityType, workoutName);
				uploadHelper.openAuthPage(this, "Garmin upload",
						"<h3>Workout " + activityType
								+ " imported Sucessfull !</h3><br> <a href=\"https://connect.garmin.com/modern/activity/"
								+ activityId + "\">Click here to view</a>",
						"garmin_upload", true);
			} else {
				uploadHelper.openAuthPage(this, "Garmin upload", "Workout " + activityType
						+ " imported Failed ! Please check at username and password", "runtastic_upload");
			}
		}
	}

	/**
	 * Maps the activity type to a numeric sport id: Ride 2, Swim 20, Walk 18, Workout 22 and "0"
	 * for any other type. The client is rebuilt from stored credentials. A null result means the
	 * login failed, "0" means the upload failed and the client's last error is shown, and any
	 * other value is the workout id used in the link.
	 */
	public void _endomondo(View v) {
		if (checkInternet()) {
			ConnectionHelper ch = new ConnectionHelper();
			String id = "0";
			if (activityType.equals("Ride"))
				id = "2";
			if (activityType.equals("Swim"))
				id = "20";
			if (activityType.equals("Walk"))
				id = "18";
			if (activityType.equals("Workout"))
				id = "22";

			SharedPreferences values = PreferenceManager.getDefaultSharedPreferences(this);
			globals.endomondoClient = new EndomondoClient(
					values.getString("endoUser", "unset"),
					values.getString("endoPass", "unset"));

			String workoutId = globals.endomondoClient.uploadWorkout(this,
					new File(basePath + ".gpx"), id);
			if (workoutId != null)
				if (!workoutId.equals("0"))
					ch.openAuthPage(this, "Endomondo upload",
							"<h3>Workout " + activityType + " imported Sucessfull !</h3><br>"
									+ "<a href=\"https://www.endomondo.com/users/"
									+ globals.endomondoClient.getSession().getUserId() + "/workouts/"
									+ workoutId + "\">Click here to view</a>",
							"runtastic_upload", true);
				else
					ch.openAuthPage(this, "Endomondo upload",
							"Workout " + activityType + " imported Failed "
									+ globals.endomondoClient.getSession().getLastError(),
							"endomondo_upload");
			else
				ch.openAuthPage(this, "Endomondo upload", "Workout " + activityType
						+ " imported Failed ! Please check at username and password", "endomondo_upload");
		}
	}

	/**
	 * Sends routeUrl wrapped in HTML text straight to the Facebook app package; with setPackage
	 * and no such app installed, startActivity throws ActivityNotFoundException.
	 */
	public void _fb(View view) {

		Intent i = new Intent(Intent.ACTION_SEND);

		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, "<!DOCTYPE html><html><body>" + routeUrl + "</body></html>");
		i.setPackage("com.facebook.katana");
		startActivity(i);

	}

	String directionUrl;

	/**
	 * If no Garmin login has been confirmed yet, a login dialog is shown prefilled with the stored
	 * credentials, and the upload runs only when the dialog returns true.
	 */
	public void _garmin(View v) {
		if (checkInternet()) {
			if (!globals.garminOk) {
				SharedPreferences values = PreferenceManager
						.getDefaultSharedPreferences(globals.appContext);
				if (LoginDialog.showLoginDialog(this,
						values.getString("garminUser", "unset"),
						values.getString("garminPass", "unset"),
						"garmin")) {
					uploadToGarmin();
				}
			} else {

				uploadToGarmin();

			}
		}

	}

	/**
	 * Makes sure the .gpx file is uploaded, then opens a training-site page. Its query holds the
	 * username, activity type, indoor flag, encoded name and the server path username/key.gpx.
	 * Without a Garmin token it opens the Garmin web sync page.
	 */
	public void _garmin_old(View v) {
		if (checkInternet()) {
			uploadFileIfNeeded(filePath + ".gpx");
			String description;
			try {
				description = URLEncoder.encode(workoutName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				description = "";
			}

			if (!globals.garminToken.equals("unset")) {
				ConnectionHelper chelp = new ConnectionHelper();
				String username = globals.username;
				String workout = activityType;
				String trainer = indoorFlag;
				String link = "http://www.trainingsite.example/apps/garmin/upload_garmin.php?username="
						+ username + "&workout=" + workout + "&trainer=" + trainer + "&description="
						+ description + "&file=" + globals.username + "/" + fileNameParts[0] + ".gpx";
				chelp.openAuthPage(this, "Garmin upload", link, "garmin_upload", true);
			} else {
				startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("https://connect.garmin.com/modern/activity-sync")));
			}
		}
	}

	/**
	 * Uploads all three companion files, then replaces routeUrl with the elevation page for the
	 * uploaded track, so a later share sends this address instead of the workout page.
	 */
	public void _imax(View v) {
		if (checkInternet()) {
			uploadFileIfNeeded(filePath + ".gpx");
			uploadFileIfNeeded(filePath + ".txt");
			uploadFileIfNeeded(filePath + ".jpeg");
			routeUrl = "http://www.trainingsite.example/apps/showelevation.php?" + "file="
					+ globals.username + "/" + fileNameParts[0] + ".gpx";

			WebAuthHelper afh = new WebAuthHelper();
			afh.openAuthPage(this, "iMax View", routeUrl, "ShowHtml");
		}

	}

	public void _mapmyrun(View v) {
		if (checkInternet()) {
			uploadFileIfNeeded(filePath + ".gpx");
			// Runs on the UI thread through the static activity, because the rest either starts an
			// activity or opens a page.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String description;
					try {
						description = URLEncoder.encode(workoutName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						description = "";
					}

					// A null or empty token opens the service's device page; otherwise the
					// training-site upload page is opened with the token, type, description, time
					// zone and server file path.
					if (globals.mapMyRunToken == null || globals.mapMyRunToken.isEmpty()) {
						Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse("http://www.mapmyrun.com/device"));
						startActivity(myIntent);
					} else {

						ConnectionHelper chelp = new ConnectionHelper();
						String token = globals.mapMyRunToken;
						String workout = activityType;
						String desc = description;
						String tz = globals.timeZoneId;
						String link = "https://www.trainingsite.example/apps/upload_mapmyrun.php?"
								+ "token=" + token + "&workout=" + workout + "&description=" + desc
								+ "&tz=" + tz + "&file=" + globals.username + "/" + fileNameParts[0]
								+ ".gpx";
						chelp.openAuthPage(context, "MapMyRun upload", link, "mapmyrun_upload", true);
					}
				}
			});
		}

	}

	/**
	 * Writes the snapshot as a quality-90 JPEG named after the workout key in the external files
	 * directory, then offers it to share. It uses the same file name as the automatic snapshot, so
	 * it overwrites that image.
	 */
	public void _png(View view) {
		GoogleMap.SnapshotReadyCallback shareCallback = new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				// Write image to disk, then share it
				try {
					File file = new File(globals.externalFilesDir, fileNameParts[0] + ".jpeg");
					OutputStream os;
					os = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
					os.flush();
					os.close();
					shareImage(file);
				} catch (FileNotFoundException e) {
					Log.d("ImageCapture", "FileNotFoundException");
					Log.d("ImageCapture", e.getMessage());
				} catch (IOException e) {
					Log.d("ImageCapture", "IOException");
					Log.d("ImageCapture", e.getMessage());
				}
			}
		};
		// The toast appears at once, because the snapshot is delivered later to the callback.
		Toast.makeText(globals.appContext, "Map snapshot", Toast.LENGTH_SHORT).show();
		googleMap.snapshot(shareCallback);

	}

	/**
	 * Used by onMapLoaded: it saves the loaded map as a JPEG and then requests the upload of the
	 * .jpeg beside the opened file.
	 */
	GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {

		@Override
		public void onSnapshotReady(Bitmap arg0) {
			// Write image to disk
			try {
				File file = new File(globals.externalFilesDir, fileNameParts[0] + ".jpeg");
				OutputStream os;
				os = new FileOutputStream(file);
				arg0.compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.flush();
				os.close();
				uploadFileIfNeeded(filePath + ".jpeg");

			} catch (FileNotFoundException e) {
				Log.d("ImageCapture", "FileNotFoundException");
				Log.d("ImageCapture", e.getMessage());
			} catch (IOException e) {
				Log.d("ImageCapture", "IOException");
				Log.d("ImageCapture", e.getMessage());
			}
		};
	};

	/**
	 * Grabs the root view's drawing cache and saves it as a PNG named after the workout key; the
	 * quality of 100 has no effect for PNG, which is lossless.
	 */
	public void _png_old(View arg0) {

		Bitmap bitmapImage = this.captureScreen();
		saveBitmapAsPng(bitmapImage);
	}

	/**
	 * Set by onResume to the workout page keyed by the start timestamp and replaced by _imax; the
	 * share and Facebook handlers send it.
	 */
	String routeUrl;

	public void _runkeeper(View v) {
		if (checkInternet()) {
			uploadFileIfNeeded(filePath + ".gpx");
			String description;
			try {
				description = URLEncoder.encode(workoutName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				description = "";
			}

			// Only a 32-character token is used for the upload page; any other length opens the
			// service's website.
			if (globals.runkeeperToken.length() == 32) {
				ConnectionHelper chelp = new ConnectionHelper();
				String token = globals.runkeeperToken;
				String workout = activityType;
				String tz = globals.timeZoneId;
				String link = "https://www.trainingsite.example/apps/upload_runkeeper.php?"
						+ "token=" + token + "&workout=" + workout + "&description=" + description
						+ "&tz=" + tz + "&file=" + globals.username + "/" + fileNameParts[0] + ".gpx\n";
				chelp.openAuthPage(this, "Runkeeper upload", link, "runkeeper_upload", true);
			} else {
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("https://runkeeper.com/new/activity"));
				startActivity(myIntent);
			}
		}
	}

	/**
	 * Maps the activity type to a sport id: Ride 3, Swim 18, Walk 19, Workout 5 and "1" for any
	 * other type. A null id means the login failed. After an upload it sets the sport type on the
	 * new session and links to the user's session list.
	 */
	public void _runtastic(View v) {
		if (checkInternet()) {

			ConnectionHelper ch = new ConnectionHelper();
			String id = "1";
			if (activityType.equals("Ride"))
				id = "3";
			if (activityType.equals("Swim"))
				id = "18";
			if (activityType.equals("Walk"))
				id = "19";
			if (activityType.equals("Workout"))
				id = "5";
			SharedPreferences values = PreferenceManager.getDefaultSharedPreferences(this);
			globals.runtasticClient = new WebClient(
					values.getString("runUser", "unset"),
					values.getString("runPass", "unset"));

			String workoutId = WebClient.uploadSession(this,
					new File(basePath + ".gpx"), id);
			if (workoutId != null)
				if (workoutId != "0") {
					globals.runtasticClient.updateSportType(this, workoutId, id);

					ch.openAuthPage(this, "Runtastic upload",
							"<h3>Workout " + activityType + " imported Sucessfull !</h3><br>" + " <a href=\""
									+ "https://www.runtastic.com/en/users/"
									+ globals.runtasticClient.currentAccount.getUserId()
									+ "/sport-sessions/\">Click here to view</a>",
							"runtastic_upload", true);
				} else
					ch.openAuthPage(this, "Runtastic upload",
							"Workout " + activityType + " imported Failed "
									+ globals.runtasticClient.currentAccount.getLastError(),
							"runtastic_upload");
			else
				ch.openAuthPage(this, "Runtastic upload", "Workout " + activityType
						+ " imported Failed ! Please check at username and password", "runtastic_upload");

		}
	}

	/**
	 * Builds three HTML tables from the 1 km, 5 km and 10 km split lists of the loaded track. Each
	 * row holds the split number from 1, average speed with two decimals, duration and distance.
	 * An empty list still gives a table with only its header row.
	 */
	public void showSplits() {
		ConnectionHelper ch = new ConnectionHelper();
		String oneKmSplitsHtml = "", fiveKmSplitsHtml = "", tenKmSplitsHtml = "";
		for (int j = 0; j < gpxTrack.kmSplits.size(); j++) {
			oneKmSplitsHtml += "<tr>" + "<td valign=\"top\" nowrap=\"nowrap\">" + AppUtils.formatPadded(j + 1)
					+ "<td valign=\"top\" nowrap=\"nowrap\">"
					+ distanceFormat.format(gpxTrack.kmSplits.get(j).averageSpeed()) + " km/h" + "<td valign=\"top\" nowrap=\"nowrap\">"
					+ AppUtils.formatSeconds(gpxTrack.kmSplits.get(j).duration)+ "</td><td valign=\"top\" nowrap=\"nowrap\">"
					+ AppUtils.formatPaddedDouble(gpxTrack.kmSplits.get(j).distance) + " km"+ "</td>"
					+ "</tr>";
		}
		for (int j = 0; j < gpxTrack.fiveKmSplits.size(); j++) {
			fiveKmSplitsHtml += "<tr>" + "<td valign=\"top\" nowrap=\"nowrap\">" + AppUtils.formatPadded(j + 1)
					+ "<td valign=\"top\" nowrap=\"nowrap\">"
					+ distanceFormat.format(gpxTrack.fiveKmSplits.get(j).averageSpeed()) + " km/h" + "<td valign=\"top\" nowrap=\"nowrap\">"
					+ AppUtils.formatSeconds(gpxTrack.fiveKmSplits.get(j).duration)+ "</td><td valign=\"top\" nowrap=\"nowrap\">"
					+ AppUtils.formatPaddedDouble(gpxTrack.fiveKmSplits.get(j).distance) + " km"+ "</td>"
					+ "</tr>";
		}

		for (int j = 0; j < gpxTrack.tenKmSplits.size(); j++) {
			tenKmSplitsHtml += "<tr>" + "<td valign=\"top\" nowrap=\"nowrap\">" + AppUtils.formatPadded(j + 1)
					+ "<td valign=\"top\" nowrap=\"nowrap\">"
					+ distanceFormat.format(gpxTrack.tenKmSplits.get(j).averageSpeed()) + " km/h" + "<td valign=\"top\" nowrap=\"nowrap\">"
					+ AppUtils.formatSeconds(gpxTrack.tenKmSplits.get(j).duration)+ "</td><td valign=\"top\" nowrap=\"nowrap\">"
					+ AppUtils.formatPaddedDouble(gpxTrack.tenKmSplits.get(j).distance) + " km"+ "</td>"
					+ "</tr>";
		}

		// The header and table wrapper are added after the loops, because the rows are gathered
		// first into the same variables.
		oneKmSplitsHtml="<p><h2>1K Splits</h2></p><table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\">" +
		"<tbody>"
		+"<tr><td valign=\"top\" nowrap=\"nowrap\">"+"SPLIT"+"</td><td valign=\"top\" nowrap=\"nowrap\">"+"SPEED"+
		"</td><td valign=\"top\" nowrap=\"nowrap\">"+"DURATION"+"</td><td valign=\"top\" nowrap=\"nowrap\">"+"DISTANCE"+
		"</td></tr>"+ oneKmSplitsHtml +"</tbody></table>";

		fiveKmSplitsHtml="<p><h2>5K Splits</h2></p><table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\">" +
				"<tbody>"
				+"<tr><td valign=\"top\" nowrap=\"nowrap\">"+"SPLIT"+"</td><td valign=\"top\" nowrap=\"nowrap\">"+"SPEED"+
				"</td><td valign=\"top\" nowrap=\"nowrap\">"+"DURATION"+"</td><td valign=\"top\" nowrap=\"nowrap\">"+"DISTANCE"+
				"</td></tr>"+ fiveKmSplitsHtml +"</tbody></table>";

		tenKmSplitsHtml="<p><h2>10K Splits</h2></p><table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\">" +
				"<tbody>"
				+"<tr><td valign=\"top\" nowrap=\"nowrap\">"+"SPLIT"+"</td><td valign=\"top\" nowrap=\"nowrap\">"+"SPEED"+
				"</td><td valign=\"top\" nowrap=\"nowrap\">"+"DURATION"+"</td><td valign=\"top\" nowrap=\"nowrap\">"+"DISTANCE"+
				"</td></tr>"+ tenKmSplitsHtml +"</tbody></table>";

		// The page lists the 10K table first, then 5K, then 1K.
		ch.openAuthPage(this, "Workout Splits",
				"<html>"+
				"<body style=\"color:black;font-family:Helvetica;font-size:12px;\"'background-color:transparent'>"+
				"<p align=\"center\"><h1>workout splits</h1></p>"+
				"<p align=\"justify\">"+tenKmSplitsHtml+"</p>"+
				"<p align=\"justify\">"+fiveKmSplitsHtml+"</p>"+
				"<p align=\"justify\">"+oneKmSplitsHtml+"</p>"+
				"<p align=\"justify\"></p>" +
				"</body></html>",
				"ShowSplits");
	}

	/**
	 * Uploads the three companion files, then opens a share chooser with the JPEG attached, the
	 * activity type as subject, and routeUrl followed by the name and the text of the summary
	 * views.
	 */
	public void _share(View view) {
		uploadFileIfNeeded(basePath + ".gpx");
		uploadFileIfNeeded(basePath + ".txt");
		uploadFileIfNeeded(basePath + ".jpeg");

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String fileName = basePath + ".jpeg";
		Uri imageUri = Uri.fromFile(new File(fileName));
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " workout completed");

		String details = "DETAILS :" + workoutName + "\n";
		details += resumeView.getText().toString() + "\n";
		details += distanceView.getText().toString() + "\n";
		details += durationView.getText().toString() + "\n";
		details += speedView.getText().toString();

		shareIntent.putExtra(Intent.EXTRA_TEXT, routeUrl + "\n" + details);
		startActivity(Intent.createChooser(shareIntent, "Share using"));
	}

	/**
	 * Shares only the activity subject and routeUrl as plain text, without a chooser.
	 */
	public void _share_old1(View view) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " completed");
		shareIntent.putExtra(Intent.EXTRA_TEXT, routeUrl);
		startActivity(shareIntent);
	}

	/**
	 * Builds the text as HTML and converts it with Html.fromHtml, so the extra is styled text with
	 * a link, start and finish lines and the duration view's text.
	 */
	public void _share_old2(View view) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " completed");
		String routeLink = "<a href=\"" + routeUrl + "\">Workout Route</a>";
		String workoutLine = "<p>WORKOUT :" + workoutName + "</p>";
		String startLine = "<p>START   :" + startDate + "</p>";
		String finishLine = "<p>FINISH  :" + endTime + "</p>";
		String durationLine = "<p>" + durationView.getText().toString() + "</p>";
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				Html.fromHtml(routeLink + workoutLine + startLine + finishLine + durationLine));
		startActivity(shareIntent);
	}

	/**
	 * Like the variant above, but with the summary views' text and a chooser.
	 */
	public void _share_old3(View view) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " completed");
		String routeLink = "<a href=\"" + routeUrl + "\">Workout Route</a>";
		String workoutLine = "<p>WORKOUT :" + workoutName + "</p>";
		String resumeLine = "<p>" + resumeView.getText().toString() + "</p>";
		String distanceLine = "<p>" + distanceView.getText().toString() + "</p>";
		String durationLine = "<p>" + durationView.getText().toString() + "</p>";
		String speedLine = "<p>" + speedView.getText().toString() + "</p>";
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				Html.fromHtml(routeLink + workoutLine + resumeLine + distanceLine + durationLine + speedLine));
		startActivity(Intent.createChooser(shareIntent, "Share using"));
	}

	public void shareImage(File file) {

		// Nothing happens when the file is missing, such as before the snapshot has been written.
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " workout completed");

			startActivity(Intent.createChooser(shareIntent, "Share Image"));
		}
	}

	/**
	 * A marker file at the path plus ".upload" means the file is already on the server, so the
	 * upload is skipped. It is also skipped when offline, and then checkInternet shows its toast
	 * once per call. The parameter hides the filePath field.
	 */
	public void uploadFileIfNeeded(String filePath) {
		File p = new File(filePath + ".upload");
		if (checkInternet() && !p.exists()) {
			FileUploader fu = new FileUploader();
			Intent myIntent = new Intent(this, UploadToServer.class);
			fu.uploadFromUri(Uri.fromFile(new File(filePath)));
		}
	}

	/**
	 * Returns the first line, or null when the file is empty or cannot be read; parseWorkout then
	 * throws on null, and its callers catch that.
	 */
	public String readFirstLine(String filePath) {
		String aDataRow = null;
		try {
			FileInputStream fis = new FileInputStream(new File(filePath));
			@SuppressWarnings("resource")
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fis));
			aDataRow = myReader.readLine();
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return aDataRow;
	}

	/**
	 * Reset to 1 at each draw and raised once per step inside each segment's loop.
	 */
	Integer pointCount;

	/**
	 * Each GPX segment becomes its own magenta geodesic polyline of width 3. The camera moves to
	 * the first point of the first segment, which gets a green Start marker (hue 120), and the
	 * last point of the last segment gets a purple Finish marker (hue 270). Every point goes into
	 * the bounds. Any exception, including an empty segment, is shown as a toast.
	 */
	public void drawRoute(String filePath) {
		try {

			pointCount = 1;
			GpxParser tracking = new GpxParser(filePath);
			if (tracking.parse()) {
				GpxParser.TrackSegment trackSegment[] = tracking.getSegments();

				Double lastLatitude = 0d, lastLongitude = 0d;

				LatLng initialStart = null;
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				PolylineOptions polyOptions = new PolylineOptions().width(3.0f).color(Color.MAGENTA).geodesic(true);
				for (int i = 0; i < trackSegment.length; i++) {
					TimedPosition segment[] = trackSegment[i].getPositions();
					lastLatitude = segment[0].getLatitude();
					lastLongitude = segment[0].getLongitude();
					if (i == 0) {
						initialStart = new LatLng(lastLatitude, lastLongitude);
						googleMap.moveCamera(CameraUpdateFactory.newLatLng(initialStart));
						float hue = 120;
						googleMap.addMarker(new MarkerOptions().position(initialStart).title("Start")
								.icon(BitmapDescriptorFactory.defaultMarker(hue)));

					}

					// Each step adds the previous point and then moves on, and the line after the
					// loop adds the last one, so each point is added once: for p0, p1, p2 the loop
					// adds p0 and p1, then p2 follows.
					for (int j = 1; j < segment.length; j++) {
						Double nextLatitude = segment[j].getLatitude();
						Double nextLongitude = segment[j].getLongitude();
						polyOptions.add(new LatLng(lastLatitude, lastLongitude));
						boundsBuilder.include(new LatLng(lastLatitude, lastLongitude));
						lastLatitude = nextLatitude;
						lastLongitude = nextLongitude;
						pointCount = pointCount + 1;
					}

					polyOptions.add(new LatLng(lastLatitude, lastLongitude));
					boundsBuilder.include(new LatLng(lastLatitude, lastLongitude));
					googleMap.addPolyline(polyOptions);
					// A fresh options object keeps the next segment from joining this one.
					polyOptions = new PolylineOptions().width(3.0f).color(Color.MAGENTA).geodesic(true);

				}
				float hue = 270;
				googleMap.addMarker(new MarkerOptions().position(new LatLng(lastLatitude, lastLongitude)).title("Finish")
						.icon(BitmapDescriptorFactory.defaultMarker(hue)));

				// With no segments, no point was included and build throws IllegalStateException,
				// which the catch shows as a toast.
				routeBounds = boundsBuilder.build();
			}
		} catch (Exception e) {
			Toast.makeText(globals.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs before onCreate, so formats and defaults are ready before any lifecycle callback.
	 */
	public ViewMap() {
		super();
		numberFormat = NumberFormat.getInstance();
		distanceFormat = new DecimalFormat("0.00");
		indoorFlag = "0";
		resumePending = false;
		context = this;
	}

	/**
	 * On each map load it requests a snapshot for upload and, when drawRoute has produced bounds,
	 * animates the camera to fit them with 40 px padding.
	 */
	GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {

		@Override
		public void onMapLoaded() {
			Toast.makeText(globals.appContext, "Map loaded", Toast.LENGTH_SHORT)
					.show();
			// Snapshot the loaded map so the image gets uploaded
			googleMap.snapshot(snapshotCallback);
			if (routeBounds != null) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, 40));
			}
		}
	};

	/**
	 * Requests the map once. When ready, the map is stored, the load callback is registered and
	 * the route is drawn. If drawing throws IllegalStateException, it is retried after the map
	 * loads, and that retry callback replaces the snapshot callback.
	 */
	public void setUpMapIfNeeded() {
		if (googleMap == null) {

			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap arg0) {
					try {
						googleMap = arg0;
						googleMap.setOnMapLoadedCallback(mapLoadedCallback);
						drawRoute(filePath + ".gpx");

					} catch (java.lang.IllegalStateException ise) {
						googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

							@Override
							public void onMapLoaded() {
								drawRoute(filePath + ".gpx");

							}
						});
					}
				}
			});

			GoogleMapOptions options = new GoogleMapOptions();
			options.zOrderOnTop(true);
		}
	}

	/**
	 * Builds a new checker on each call and keeps it in the globals; it shows a toast when offline
	 * and returns the checker's connected flag.
	 */
	public boolean checkInternet() {
		globals.internetChecker = new InternetChecker(this);
		if (!globals.internetChecker.checkConnection())
			Toast.makeText(this, "Internet Not Available", Toast.LENGTH_SHORT).show();
		return globals.internetChecker.connected;
	}

	/**
	 * Enables the root view's drawing cache and returns it.
	 */
	public Bitmap captureScreen() {
		View v = findViewById(android.R.id.content).getRootView();
		v.setDrawingCacheEnabled(true);
		return v.getDrawingCache();
	}

	/**
	 * Write failures are only logged.
	 */
	public void saveBitmapAsPng(Bitmap b) {
		File file = new File(globals.externalFilesDir, fileNameParts[0] + ".png");
		OutputStream os;
		try {
			os = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();

		} catch (FileNotFoundException e) {
			Log.e("GREC", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("GREC", e.getMessage(), e);
		}
	}

	/**
	 * Stores this instance in the static field, uploads the .gpx and .txt companions at once, and
	 * marks the one-time setup for onResume only on a fresh start; after a restore,
	 * onRestoreInstanceState does that setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.viewmap);
		frame = (FrameLayout) findViewById(R.id.frame);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.list_background_pressed)));

		fileUri = getIntent().getData();
		filePath = fileUri.getPath();
		uploadFileIfNeeded(filePath + ".gpx");
		uploadFileIfNeeded(filePath + ".txt");

		if (savedInstanceState == null) {
			resumePending = true;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.viewmap, menu);
		super.onCreateOptionsMenu(menu);

		return true;
	}

	/**
	 * filePath is saved under "file_to_open", the key onRestoreInstanceState reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("file_to_open", filePath);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Menu items call the same handlers as the buttons, and the home item closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mymenu_upload:
				_upload(new View(globals.appContext));
				break;
			case R.id.mymenu_share:
				_share(new View(globals.appContext));
				break;
			case R.id.mymenu_photo:
				_png(new View(globals.appContext));
				break;
			case R.id.mymenu_imax:
				_imax(new View(globals.appContext));
				break;
			case R.id.mymenu_splits:
				showSplits();
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Makes sure the .gpx file is uploaded. Only a 40-character Strava token leads to a direct
	 * upload; any other length opens the web upload page.
	 */
	public void _strava(View v) {
		if (checkInternet()) {
			uploadFileIfNeeded(filePath + ".gpx");
			String desc = "";
			try {
				desc = URLEncoder.encode(workoutName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if (globals.stravaToken.length() == 40) {

				File f = new File(filePath + ".gpx");
				uploadToStrava(context, f, true);

			} else {
				startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.strava.com/upload/select")));
			}
		}
	}

	public void _strava_old(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.strava.com/upload/select")));

	}

	/**
	 * Unlike uploadFileIfNeeded, it does not check for the marker file, so all three files are
	 * sent each time while online.
	 */
	public void _upload(View v) {
		if (checkInternet()) {
			FileUploader fu = new FileUploader();
			Intent myIntent = new Intent(this, UploadToServer.class);
			String filePath = basePath + ".txt";
			fu.uploadFromUri(Uri.fromFile(new File(filePath)));

			filePath = basePath + ".gpx";
			fu.uploadFromUri(Uri.fromFile(new File(filePath)));

			filePath = basePath + ".jpeg";
			fu.uploadFromUri(Uri.fromFile(new File(filePath)));
		}
	}

	/**
	 * The one-time setup derives paths from the name: "/w/1500.dat" gives fileNameParts ["1500",
	 * "dat"] and basePath "/w/1500". Then it binds the views, reads the indoor flag, parses the
	 * summary and builds routeUrl. Parse errors appear as a toast, and the map setup runs on every
	 * resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (resumePending) {
			numberFormat.setMinimumFractionDigits(2);
			openedFile = new File(filePath);
			parentDir = new File(openedFile.getParent());
			basePath = openedFile.getName();
			fileNameParts = basePath.split("\\.");
			basePath = openedFile.getParent() + "/" + fileNameParts[0];
			nameView = (TextView) findViewById(R.id.workout);
			elevationView = (TextView) findViewById(R.id.workoutdate);
			resumeView = (TextView) findViewById(R.id.workoutresume);
			distanceView = (TextView) findViewById(R.id.workoutdistance);
			durationView = (TextView) findViewById(R.id.workoutduration);
			speedView = (TextView) findViewById(R.id.workoutspeed);

			String from_file = readFirstLine(filePath + ".txt");
			indoorFlag = globals.database.getIndoor(fileNameParts[0]);
			if (indoorFlag.equals("0"))
				Toast.makeText(globals.appContext, "Show outdoor map", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(globals.appContext, "Show indoor map", Toast.LENGTH_SHORT).show();
			try {
				parseWorkout(from_file);

			} catch (Exception e) {
				Toast.makeText(globals.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}

			// If parsing failed before reading field 4, startTimestamp is null and the address
			// ends in the text "null".
			routeUrl = "http://apps.trainingsite.example/showworkout.php?" + "file=" + globals.username
					+ "/" + startTimestamp;

		}
		try {
			setUpMapIfNeeded();
		} catch (Exception e) {
			Toast.makeText(globals.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag stops the one-time setup from running again when the screen comes
		// back.
		resumePending = false;

	}

	/**
	 * Repeats the onResume setup from the saved path, but silently ignores parse errors and does
	 * not set routeUrl; because resumePending stays false after a restore, onResume does not set
	 * it either.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		filePath = savedInstanceState.getString("file_to_open");
		numberFormat.setMinimumFractionDigits(2);
		openedFile = new File(filePath);
		parentDir = new File(openedFile.getParent());
		basePath = openedFile.getName();
		fileNameParts = basePath.split("\\.");
		basePath = openedFile.getParent() + "/" + fileNameParts[0];
		nameView = (TextView) findViewById(R.id.workout);
		elevationView = (TextView) findViewById(R.id.workoutdate);
		resumeView = (TextView) findViewById(R.id.workoutresume);
		distanceView = (TextView) findViewById(R.id.workoutdistance);
		durationView = (TextView) findViewById(R.id.workoutduration);
		speedView = (TextView) findViewById(R.id.workoutspeed);

		indoorFlag = globals.database.getIndoor(fileNameParts[0]);

		String from_file = readFirstLine(filePath + ".txt");

		try {
			parseWorkout(from_file);

		} catch (Exception e) {
			// errors while restoring are ignored
		}
	}

	/**
	 * Static, so it takes its Context as a parameter. The sport comes from the global exercise
	 * type, with "Other" sent as "Workout". With a 40-character token it uploads and then posts
	 * the outcome to the UI thread: the text "null" means failure, shown as a toast with the
	 * client's error, and any other id opens the activity page. The progress dialog is dismissed
	 * on every branch.
	 */
	public static void uploadToStrava(final Context context, File file, boolean type) {
		final ProgressDialog progress = ProgressDialog.show(context, "", "Uploading...");
		final String exerciseType = globals.exerciseType;
		String stravaActivityType;

		if (globals.exerciseType.equals("Other"))
			stravaActivityType = "Workout";
		else
			stravaActivityType = globals.exerciseType;
		if (globals.stravaToken.length() == 40) {
			final StravaClient stravaClient = new StravaClient("unset", "unset");
			final String activityId = stravaClient.uploadActivity(globals.appContext, file, stravaActivityType);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activityId.equals("null")) {
						Uri webpage = Uri.parse("https://www.strava.com/activities/" + activityId);
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, webpage);
						context.startActivity(launchBrowser);
					} else
						Toast.makeText(globals.appContext, "Activity " + exerciseType + " imported Failed ! "
								+ stravaClient.lastError(), Toast.LENGTH_LONG).show();

					progress.dismiss();
				}
			});

		} else {
			progress.dismiss();
			Intent nextScreen = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.strava.com/upload/select"));
			context.startActivity(nextScreen);
		}
	}
}
