/*
 * Holds the application's process-wide state in static fields and, when Android creates the
 * application, restores it from shared preferences: sync flags, username, GPS settings, exercise
 * choice and any workout that was running or left unsaved. Track points live in trackPoints;
 * saveTrackPoints flattens them into one preference string and restoreTrackPoints rebuilds them,
 * recomputing distance, active seconds and paused seconds. The speed and pace getters read those
 * totals, and the two fetch methods pick a last-known fix from a location manager. onCreate must
 * run first, since initialize and the toasts depend on the context it stores.
 */
package com.lanmelix.imaxintervaltrainer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.lanmelix.client.Account2;
import com.lanmelix.client.WebClient;
import com.lanmelix.database.WorkoutDatabase;
import com.lanmelix.endomondo.EndomondoClient;
import com.lanmelix.endomondo.SyncClient;
import com.lanmelix.session.GarminSession;
import com.lanmelix.session.UserAccount;
import com.lanmelix.slidingmenu.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppGlobalVariables extends Application {

	/**
	 * Set by onCreate, and getInstance returns it. If getInstance is called before onCreate, it
	 * builds a new object whose initialize has not run, so instance fields such as preferences and
	 * database are null.
	 */
	private static AppGlobalVariables instance = null;
	public static Class activityClass;
	public static Intent lastIntent;
	public static Bundle lastExtras;
	public static WebClient runtasticClient;
	public static EndomondoClient endomondoClient;
	public static SyncClient endomondoSession;
	public static GarminSession garminSession;
	public static UserAccount garminAccount;
	public static String mapMyRunUserId;
	public static Account2 workoutExporter;
	public static File externalFilesDir; 
	public static Context appContext;
	public static String stravaToken;
	public static String endomondoUserId;
	public static String garminToken;
	public static String runtasticUserId;
	public static String language;
	public static String countryCode;
	public static String username;
	public static String runkeeperToken;
	public static String mapMyRunToken;
	public static String deviceId = "unset";
	public static String simSerial = "unset";
	public static String phoneNumber = "unset";
	public static String timeZoneId = "unset";
	public static List<String> accountNames = new LinkedList<String>();
	public static boolean debugMode;
	public static String actionGpsConnected = "ACTION_GPS_CONNECTED";
	public static String actionGpsDisconnected = "ACTION_GPS_DISCONNECTED";
	public static String actionGpsNewLocation = "ACTION_GPS_NEWLOCATION";
	public static String workoutFileName = "workout.csv";
	public static String greeting = "Hello from application singleton!";
	public static int redColorRes = android.R.color.holo_red_light;
	public static int greenColorRes = android.R.color.holo_green_light;
	public static Boolean runtasticOk = false;
	public static Boolean endomondoOk = false;
	public static Boolean garminOk = false;
	public static LocationManager locationManager;
	public static LocationManager activeLocationManager;
	public static Boolean gpsFixed  = false;
	public static Boolean workoutStarted = false;
	public static Boolean workoutFinished= false;
	/**
	 * Stays null until initialize creates the list, and restoreTrackPoints calls size on it, so
	 * the list must exist before any restore.
	 */
	public static ArrayList<Location> trackPoints =  null;
	public static String gpsStatusText = "None";
	public static Long startTimeMillis;
	public static Date startDate;
	public static Calendar startCalendar;
	public static Long endTimeMillis;
	public static Date endDate;
	public static Calendar endCalendar;
	public static String locationProvider;
	public static Location firstLocation;
	public static Location lastLocation;
	public static int statusCode;
	public static int resultCode;
	public static int layoutId;
	public static Location currentLocation;
	public static String lapTableHeader = "<tr style=\"background:black;color:cyan;font-family:Helvetica;font-size:12px;\"><td valign=\"top\" nowrap=\"nowrap\">Lap</td><td valign=\"top\" nowrap=\"nowrap\">Time</td><td valign=\"top\" nowrap=\"nowrap\">Distance</td><td valign=\"top\" nowrap=\"nowrap\">Total</td></tr>";
	public static Location lastSavedLocation;
	public static final Integer notificationId = 9997;
	public static File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	public static String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Together with maxAccuracy, this sets the pause rule in restoreTrackPoints: a gap longer than
	 * this many seconds that covers less than maxAccuracy metres counts as paused time.
	 */
	public static long maxPauseSeconds = 60;
	/**
	 * Distances are in metres and the second counters hold whole seconds, so the speed getters
	 * multiply metres per second by 3.6 to get km/h.
	 */
	public static float totalDistance = 0;
	public static float lastSegmentDistance = 0;
	public static float maxAccuracy = 100;
	public static long activeSeconds = 0;
	public static long lastSegmentSeconds = 0;
	public static long pausedSeconds = 0;
	public static long gpsTimeInterval = 10;
	public static long gpsDistanceInterval = 10;
	public static long gpsAccuracyThreshold = 30;
	public static String exerciseType = "Run";
	public static String exercise  = "Run";
	public static String indoorPrefix = "Indoor ";
	public static String exerciseLabel = "";
	public static String durationText = "";
	public static String distancePreference = "";
	public static String extraLabel = "";
	public static String indoorFlag = "0";
	public static long elapsedTime = 0;
	public static boolean openGpsSettings;
	public static long autoLapTime = 0;
	public static NumberFormat distanceFormat = new DecimalFormat("0.00");
	static NumberFormat numberFormat = NumberFormat.getInstance();
	public static Uri lapRingtone = null;
	public static Uri intervalRingtone = null;
	public static Uri exerciseRingtone = null;
	public TextToSpeech textToSpeech;
	public HashMap<String, String> speechParams;
	public SharedPreferences preferences;
	public SharedPreferences.Editor preferencesEditor;
	PhoneLocation profileLoader;
	public static com.lanmelix.session2.SessionData sessionData;
	public static InternetChecker internetChecker;
	public static int pauseCount = 0;
	public WorkoutDatabase database;

	public static AppGlobalVariables getInstance(){
		if(instance == null){
			instance = new AppGlobalVariables();
		}
		return instance;
	}

	/**
	 * Only updates the shared GPS flags and status text; fixes are not stored here, and during a
	 * workout a fix less accurate than 50 m is only logged.
	 */
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			gpsFixed = true;
			if (workoutStarted && location.hasAccuracy()){
				if (location.getAccuracy() > 50){
					Log.d("app", "Location from app not accured");
				}
			}
		}


		@Override
		public void onProviderDisabled(String provider) {
			gpsStatusText = "disabled";
			gpsFixed = false;
		}

		@Override
		public void onProviderEnabled(String provider) {
			gpsStatusText = "enabled";
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// A status outside the three handled values sets the text to empty and leaves gpsFixed
			// unchanged.
			String statusText = "";
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				statusText = "GPS Out of Service";
				gpsFixed = false;
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				statusText = "GPS Temporary Unavailabe";
				gpsFixed = false;
				break;
			case LocationProvider.AVAILABLE:
				statusText = "GPS Available";
				gpsFixed = true;
				break;
			}
			gpsStatusText = statusText;
		}
	};


	/**
	 * Returns a last-known fix from activeLocationManager, checking network and then GPS. If the
	 * manager is null, no provider is enabled or nothing is cached, it returns a new Location with
	 * provider passive and default coordinates. A SecurityException returns whatever was found so
	 * far, and any other exception is swallowed.
	 */
	public static Location fetchLastKnownLocation() {
		Location loc = new Location("passive");
		if (activeLocationManager != null){
			try {
				Boolean gpsEnabled = activeLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				Boolean networkEnabled = activeLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if (!gpsEnabled && !networkEnabled) {
					// cannot get location
					Toast.makeText(appContext, "No Service Provider Available",
							Toast.LENGTH_SHORT).show();
				} else {
					if (networkEnabled) {
						try {
							Log.d("Network", "Network");
							Location networkLocation = activeLocationManager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (networkLocation != null) {
								loc = networkLocation;
							}
						} catch (SecurityException ex) {
							return loc;
						}
					}
					// a GPS fix, when present, takes precedence over the network one
					if (gpsEnabled) {
						try {
							Log.d("GPS Enabled", "GPS Enabled");
							Location gpsLocation = activeLocationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (gpsLocation != null) {
								loc = gpsLocation;
							}
						} catch (SecurityException ex) {
							return loc;
						}
					}
				}

			} catch (Exception e) {

			}
		}

		return loc;
	}

	/**
	 * Makes the same selection as fetchLastKnownLocation but uses locationManager; initialize
	 * fills both managers from the same system service.
	 */
	public static Location fetchLastKnownLocationOther() {
		Location loc = new Location("passive");
		if (locationManager != null){
			try {
				Boolean canGetLocation = false;
				Boolean gpsEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				Boolean networkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if (!gpsEnabled && !networkEnabled) {
					// cannot get location
					Toast.makeText(appContext, "No Service Provider Available",
							Toast.LENGTH_SHORT).show();
				} else {
					canGetLocation = true;

					if (networkEnabled) {
						try {
							Log.d("Network", "Network");
							Location networkLocation = locationManager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (networkLocation != null) {
								loc = networkLocation;
							}
						} catch (SecurityException ex) {
							return loc;
						}
					}
					// a GPS fix, when present, takes precedence over the network one
					if (gpsEnabled) {
						try {
							Log.d("GPS Enabled", "GPS Enabled");
							Location gpsLocation = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (gpsLocation != null) {
								loc = gpsLocation;
							}
						} catch (SecurityException ex) {
							return loc;
						}
					}
				}

			} catch (Exception e) {

			}
		}

		return loc;
	}

	/**
	 * Collects the part before the first @ of each device account name that contains @. A name
	 * that is just @ splits to an empty array and is skipped. Names are appended to the static
	 * list, and a single none entry is added when nothing matched, so accountNames.get(0) in
	 * initialize always has an element.
	 */
	private void loadAccountNames(){
		Account[] accounts = AccountManager.get(this).getAccountsByType(null);
		for (Account account : accounts) {
			String possibleEmail = account.name;
			if (possibleEmail.contains("@")){
				String[] arr = possibleEmail.split("@");
				if (arr.length > 0){
					if (arr[0] != null){
						accountNames.add(arr[0]);
					}
				}
			}
		}
		if (accountNames.isEmpty()){
			accountNames.add("none");
		}
	}

	/**
	 * Rebuilds the database from workout.csv in internal storage, adding a trailing ,0 field to
	 * each imported line. The file checked is the fifth comma field plus .txt inside
	 * externalFilesDir: a line whose fifth field is run42 needs run42.txt there. Any failure, such
	 * as a null externalFilesDir, a missing CSV or a line with fewer than five fields, ends the
	 * import silently and keeps the rows already inserted.
	 */
	private void loadSavedWorkouts(){
		try { 
			File externalFolder = new File(externalFilesDir.toString());
			File[] files = externalFolder.listFiles();

			FileInputStream fis = new FileInputStream(new File(this.getFilesDir(), workoutFileName));
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = bufferedReader.readLine();
			while ( receiveString != null ) {
				// only lines whose track file still exists are imported
				String[] lineParts = receiveString.split(",");
				String fName = lineParts[4] + ".txt";
				if (new File(externalFilesDir, fName).exists()){
					database.insertWorkout(receiveString + "," + "0");
				}
				receiveString = bufferedReader.readLine();
			}
			fis.close();
		} catch(Exception e) {
		}
	}

	/**
	 * The restore paths show toasts through appContext, so this must run after onCreate has set
	 * it. Order matters below: preferences come first, account names before the username fallback,
	 * externalFilesDir before the saved-workout import, and trackPoints before restoreTrackPoints.
	 */
	public void initialize() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();

		runtasticOk = preferences.getBoolean("prefRuntasticOk", false);
		garminOk = preferences.getBoolean("prefGarminOk", false);
		endomondoOk = preferences.getBoolean("prefEndomondoOk", false);

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		loadAccountNames();
		username = preferences.getString("prefUsername", "none");
		// A stored value of none, or no stored value, takes the first account name, which is none
		// again when no account name had an @.
		if (username.equals("none")){
			username = accountNames.get(0);
			preferencesEditor.putString("prefUsername", username);
		}

		// Without mounted storage, externalFilesDir is not set here, and loadSavedWorkouts then
		// imports nothing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			try
			{
				externalFilesDir = this.getExternalFilesDir(null);
			}
			catch (NullPointerException e)
			{
			}
			catch (Exception e){
			}
		}

		database = new WorkoutDatabase(this);
		// The CSV import runs only into an empty database, so restarting does not insert the same
		// workouts twice.
		if (database.getWorkoutCount() == 0){
			loadSavedWorkouts();
		}

		lastSavedLocation = null;
		String latstring = preferences.getString("LastLat", null);
		String lonstring = preferences.getString("LastLong", null);
		if (latstring != null && lonstring != null){
			lastSavedLocation =  new Location(LocationManager.GPS_PROVIDER);
			lastSavedLocation.setLatitude(Double.valueOf(latstring));
			lastSavedLocation.setLongitude(Double.valueOf(lonstring));
		}

		trackPoints = new ArrayList<Location>();

		exercise = preferences.getString("prefExercise", "Run");
		exerciseType = exercise;
		distancePreference = preferences.getString("prefDistance", "0");
		exerciseLabel = "Indoor " + exercise;
		gpsDistanceInterval = Long.valueOf(preferences.getString("GpsDistance", "10"));
		gpsTimeInterval = Long.valueOf(preferences.getString("GpsTime", "10"));
		gpsAccuracyThreshold = Long.valueOf(preferences.getString("GpsAccuracy", "30"));
		// workout_finished defaults to true, so a first start with no saved state takes the
		// clean-startup branch. A started workout is resumed, and a stopped but unsaved one is
		// rebuilt and saved.
		workoutStarted = preferences.getBoolean("isstarted", false);
		workoutFinished = preferences.getBoolean("workout_finished", true);
		if (workoutStarted){
			Log.d("AGV", "workout was started:restoring...");
			startTimeMillis = preferences.getLong("start_time",0);
			pausedSeconds = preferences.getLong("secsinpause",0);
			if (restoreTrackPoints()){
				Toast.makeText(appContext, "Active workout restored...",
						Toast.LENGTH_LONG).show();
			}
		}else if (!workoutFinished) {
			Log.d("AGV", "workout wasnt saved:saving...");
			Toast.makeText(appContext, "last workout was not saved:saving...",
					Toast.LENGTH_LONG).show();
			startTimeMillis = preferences.getLong("start_time",0);
			startCalendar = Calendar.getInstance();
			startCalendar.setTimeInMillis(startTimeMillis);
			startDate = startCalendar.getTime();
			if (restoreTrackPoints()){
				// Saving happens only if points were restored. workout_finished becomes true only
				// when both files were written, so a failed save is tried again on the next start.
				boolean csvSaved = WorkoutStore.saveWorkout(trackPoints);
				boolean summarySaved = WorkoutStore.saveSummary();
				String summary = WorkoutStore.readSummary();
				if (summary != null){
					database.insertWorkout(summary + "," + indoorFlag);
				}
				if (csvSaved && summarySaved){
					Toast.makeText(appContext, "last workout saved !",
							Toast.LENGTH_LONG).show();
					preferencesEditor.putBoolean("workout_finished", true);
					preferencesEditor.commit();					
				}
			}
		}else {
			Log.d("AGV", "clean startup");
			startTimeMillis = (long) 0;
		}

		activeLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Picks GPS if enabled, then network, and otherwise falls back to the passive provider.
		if (activeLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			locationProvider = LocationManager.GPS_PROVIDER;
		}else if (activeLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			locationProvider =  LocationManager.NETWORK_PROVIDER;
		}else{
			locationProvider =  LocationManager.PASSIVE_PROVIDER;
		}

		AppGlobalVariables.language = Locale.getDefault().getLanguage();
		AppGlobalVariables.timeZoneId = TimeZone.getDefault().getID();
		if (AppGlobalVariables.timeZoneId == null){
			AppGlobalVariables.timeZoneId = "GMT";
		}
		AppGlobalVariables.language = Locale.getDefault().getLanguage();
		currentLocation = new Location("passive");

		// Maps the stored screen name to activityClass; any value other than Tempo, Route or Hiit,
		// including the default Main, gives MainActivity.
		String myClass = preferences.getString("myclass", "Main");
		activityClass = MainActivity.class;
		if (myClass.equals("Tempo")){
			activityClass = Tempo.class;
		}else if (myClass.equals("Route")){
			activityClass = Route.class;
		}else if (myClass.equals("Hiit")){
			activityClass = Hiit.class;
		}

		//create the TTS engine.
		speechParams = new HashMap<String, String>();
		// Routes speech to the notification stream at volume 1, the top of the 0 to 1 range.
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,  String.valueOf(AudioManager.STREAM_NOTIFICATION));
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(1));

		textToSpeech = new TextToSpeech(getApplicationContext(),
				new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// Any status other than ERROR sets US English.
				if (status != TextToSpeech.ERROR) {
					textToSpeech.setLanguage(Locale.US);
				}
			}
		});
	}

	/**
	 * Compares the fully qualified class name against each running service the ActivityManager
	 * reports; Integer.MAX_VALUE asks for the whole list.
	 */
	public boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills countryCode, currentLocation and device identifiers from PhoneLocation. A null country
	 * code falls back to the CountryCode preference or br, and null identifiers leave the unset
	 * defaults in place. It reads preferences, so initialize must have run; any exception is shown
	 * in a toast and keeps the fields set so far.
	 */
	public void loadProfile() {
		try {
			profileLoader = new PhoneLocation(this);
			if (profileLoader.countryCode != null) {
				AppGlobalVariables.countryCode = profileLoader.countryCode;
			} else {
				AppGlobalVariables.countryCode = preferences.getString("CountryCode","br");
			}
			AppGlobalVariables.currentLocation = new Location("network");
			AppGlobalVariables.currentLocation.setLatitude(profileLoader.latitude);
			AppGlobalVariables.currentLocation.setLongitude(profileLoader.longitude);
			if (profileLoader.deviceId != null){
				AppGlobalVariables.deviceId = profileLoader.deviceId;
			}
			if (profileLoader.simSerial != null){
				AppGlobalVariables.simSerial = profileLoader.simSerial;
			}
			if (profileLoader.phoneNumber != null){
				AppGlobalVariables.phoneNumber = profileLoader.phoneNumber;
			}
			Toast.makeText(this, profileLoader.deviceId + ";" + profileLoader.simSerial + ";" + profileLoader.phoneNumber, Toast.LENGTH_SHORT).show();
		} catch (Exception e){
			Toast.makeText(this, "Error" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Converts metres to kilometres with two decimals: 5234 m gives 5.23.
	 */
	public String getFormattedDistance() {
		return distanceFormat.format(totalDistance / 1000);		
	}

	/**
	 * While a workout runs, subtracts the wall-clock time since startTimeMillis from
	 * SystemClock.elapsedRealtime, giving the elapsedRealtime value at which the workout began.
	 * For example, 1,000,000 ms since boot and a start 600,000 ms ago give 400,000. With no
	 * workout running it returns elapsedRealtime itself; either way the result is also stored in
	 * elapsedTime.
	 */
	public long getElapsedTime(){
		long startElapsed = 0;
		if (AppGlobalVariables.workoutStarted){
			startElapsed = Calendar.getInstance().getTimeInMillis() - AppGlobalVariables.startTimeMillis;
		}
		elapsedTime = SystemClock.elapsedRealtime() - startElapsed;
		return elapsedTime;
	}

	/**
	 * Divides by active seconds only, so paused time does not lower the average: 5000 m over 1500
	 * active seconds is 3.33 m/s, times 3.6 gives 12 km/h.
	 */
	public double getAverageSpeed() {
		if (activeSeconds > 0) {
			return (totalDistance / activeSeconds) * 3.6;  
		}else{
			return 0;
		}
	}

	/**
	 * Uses the last segment only; zero seconds returns 0 instead of dividing by zero.
	 */
	public double getCurrentSpeed() {
		if (lastSegmentSeconds == 0){
			return 0;
		} else {
			return (lastSegmentDistance / lastSegmentSeconds) * 3.6; 
		}
	}

	/**
	 * Turns km/h into minutes per km and writes the fraction as seconds after the point. For
	 * example, 8 km/h gives 7.5 minutes, returned as 7.3 for 7 min 30 s, while 12 km/h gives 5.0;
	 * a speed of 0 returns 0.
	 */
	public double getAveragePace() {
		double pace = 0;
		double speed = getAverageSpeed();
		if (speed != 0){
			speed = 60 / speed;
			pace = (speed - (speed % 1)) + (speed % 1) * 0.6;
		}
		return pace;
	}

	/**
	 * Applies the same conversion as getAveragePace to getCurrentSpeed.
	 */
	public double getCurrentPace() {
		double pace = 0;
		double speed = getCurrentSpeed();
		if (speed != 0){
			speed = 60 / speed;
			pace = (speed - (speed % 1)) + (speed % 1) * 0.6;
		}
		return pace;
	}


	/**
	 * Writes each point as time;lat;lon;alt on its own line into the AllPoints preference with a
	 * synchronous commit, the format restoreTrackPoints reads back. A null or empty list returns
	 * false and leaves the stored string untouched.
	 */
	public boolean saveTrackPoints() {
		boolean result = false;
		if (trackPoints == null){
			return result;
		}else if (trackPoints.size() == 0){
			return result;
		}
		SharedPreferences.Editor ed = preferences.edit();
		StringBuilder sb = new StringBuilder();
		for( int i1 = 0; i1 < trackPoints.size(); i1++ )
		{
			String s2 = (trackPoints.get(i1).getTime() + ";" + trackPoints.get(i1).getLatitude() + ";"	+ trackPoints.get(i1).getLongitude() + ";" +  trackPoints.get(i1).getAltitude()).concat("\n");
			sb.append(s2);
		}
		ed.putString("AllPoints", sb.toString());
		ed.commit();
		result = true;
		return result;
	}

	/**
	 * Runs only when trackPoints is empty, which keeps each input line's index equal to the index
	 * of the point it adds, so get(i1) and get(i1 - 1) are the new and previous points. Parsing
	 * stops at the first line without a semicolon. The totals are reset and rebuilt from the gaps
	 * between points, and firstLocation, lastLocation and endTimeMillis come from the ends of the
	 * list.
	 */
	public boolean restoreTrackPoints() {
		boolean result = false;
		String allPoints = preferences.getString("AllPoints", null);
		if (allPoints == null){
			Log.d("restore points", "Allpoints is null");
		}else if (allPoints.length() == 0){
			Log.d("restore points", "Allpoints size is 0");
		}else if (trackPoints.size() <= 0){
			List<String> mList = Arrays.asList(allPoints.split("\n"));
			Integer sz = mList.size();
			totalDistance = 0;
			activeSeconds = 0;
			pausedSeconds = 0;
			lastSegmentDistance = 0;
			lastSegmentSeconds = 0;
			for( int i1 = 0; i1 < sz; i1++ )
			{
				String s2 = mList.get(i1);
				if (s2.contains(";")) {
					String[] pts = s2.split(";");
					Location newpoint = new Location(LocationManager.GPS_PROVIDER);
					newpoint.setTime(Long.parseLong(pts[0]));
					newpoint.setLatitude(Double.parseDouble(pts[1]));
					newpoint.setLongitude(Double.parseDouble(pts[2]));
					newpoint.setAltitude(Double.parseDouble(pts[3]));
					trackPoints.add(newpoint);
					// Each segment runs from the point before to the new one.
					if (i1 > 0) {
						lastSegmentDistance = trackPoints.get(i1).distanceTo(trackPoints.get(i1 - 1));
						totalDistance += lastSegmentDistance;
						// Integer division drops partial seconds: points 2,900 ms apart count as 2
						// seconds.
						lastSegmentSeconds = (newpoint.getTime() - trackPoints.get(i1 - 1).getTime()) / 1000;
						// long gaps, or slow gaps with little movement, count as pause
						if ((lastSegmentSeconds > 1800) ||
								(lastSegmentSeconds > maxPauseSeconds) && (lastSegmentDistance < maxAccuracy)){
							// With maxPauseSeconds 60 and maxAccuracy 100, a 90 s gap covering 40
							// m is paused, a 90 s gap covering 300 m is active, and a 2000 s gap
							// is paused whatever the distance.
							pausedSeconds = pausedSeconds + lastSegmentSeconds;
						}else{
							activeSeconds = activeSeconds + lastSegmentSeconds;
						}
					}
				}else{
					break;
				}
			}
			if (mList.size() > 0) {
				firstLocation = AppGlobalVariables.trackPoints.get(0);
				lastLocation = AppGlobalVariables.trackPoints.get(AppGlobalVariables.trackPoints.size() - 1);
				endTimeMillis = lastLocation.getTime();
				Log.d("restore points", "Allpoints size is " + sz);
				Log.d("restore points", "Distance is " + String.valueOf(totalDistance));
				Log.d("restore points", "Active is " + String.valueOf(activeSeconds));
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// instance and appContext are set before initialize, which shows toasts through
		// appContext.
		instance = this;
		AppGlobalVariables.appContext = this;
		initialize();
	}


}
