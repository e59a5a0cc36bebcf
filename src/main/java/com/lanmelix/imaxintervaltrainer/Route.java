/*
 * Runs the outdoor workout screen. It starts, pauses, splits and stops a GPS-tracked workout,
 * shows live speed, pace, distance and time, and draws the track on a map. Track points and totals
 * live in the shared AppGlobalVariables instance. MyService is started with a Messenger around
 * serviceHandler, and its location messages call refreshStats, which rewrites the labels and
 * redraws the route. Restart data (start time, split table, lap count, isstarted) is written to
 * the default SharedPreferences at start, on every split and once a minute, so that onResume can
 * call restoreWorkout after a fresh onCreate. Stopping goes through btnStopNew, then
 * finishWorkout, then saveWorkout, which writes the summary files and opens ViewMap.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Route extends android.support.v7.app.AppCompatActivity

{
	/**
	 * These labels are static so that the static refreshStats, driven by serviceHandler, can write
	 * to them. They are assigned in initViews and stay null until then.
	 */
	static TextView workoutTypeView;
	static TextView resumeView;
	static TextView speedAvgView;
	static TextView lapLabelView;
	static TextView distanceView;
	static TextView paceView;
	static TextView paceAvgView;
	static TextView activeTimeView;

	boolean creating;
	PowerManager.WakeLock wakeLock;
	ToneGenerator beepgen;
	Intent serviceIntent;
	WebView splitsWebView;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Minute and second settings parsed from preferences in loadSettings; each saved copy keeps
	 * the value exactly as loaded.
	 */
	static int warmUpMinutes;
	static int coolDownMinutes;
	static int lapMinutes;
	static int intervalMinutes;
	static int warmUpSeconds;
	static int coolDownSeconds;
	static int lapSeconds;
	static int intervalSeconds;
	/**
	 * Index of the last track point, set in saveWorkout; it bounds both the distance sum and the
	 * waypoint sampling there.
	 */
	int lastIndex;
	static int elapsedHours;
	static int elapsedMinutes;
	static int elapsedSeconds;
	static int savedWarmUpMinutes;
	Vibrator vibrator;
	static int savedCoolDownMinutes;
	static int savedLapMinutes;
	boolean gpsAvailable;
	boolean locationListening;
	boolean splitsSent;
	boolean saveToCalendar;
	boolean stopAfterCooldown;
	static int savedWarmUpSeconds;
	static int savedCoolDownSeconds;
	static int savedLapSeconds;
	static int laps;
	static int savedLaps;
	String mapUrl;
	private SoundPool soundPool;
	private int beepId, alarmId;
	/**
	 * Time of the last ACTION_DOWN on the stop button, compared on ACTION_UP to detect a hold
	 * longer than 5000 ms.
	 */
	private long lastTouchDown;
	boolean soundLoaded = false;
	float volumeRatio;
	AudioManager audioManager;
	Button startButton;
	Button stopButton;
	Button splitButton;
	Button pauseButton;
	ImageView gpsIcon;
	LinearLayout playLayout;
	LinearLayout controlsLayout;
	/**
	 * Set to Counting whenever a workout is started or restored.
	 */
	String state;
	Animation blinkAnimation;
	/**
	 * Passed to MyService inside a Messenger in onCreate; the messages it receives are dispatched
	 * by their arg1 code.
	 */
	public static Handler serviceHandler = new ServiceMessageHandler();
	static TextView gpsStatusView;
	static NotificationManager notificationManager;
	/**
	 * Per-workout counters, reset to 0 by startWorkout, restoreWorkout and btnStart; lapCount is
	 * also persisted as iSplit.
	 */
	static int intervalCount = 0;
	static int lapCount = 0;

	static int restCount = 0;
	/**
	 * elapsedRealtime at the moment of pausing; on resume, btnPause shifts both chronometer bases
	 * by the time since this value.
	 */
	long pauseStart;
	LayoutInflater inflater;
	View splashView;
	/**
	 * totalChrono shows the whole workout and lapChrono the current lap; btnSplit restarts only
	 * lapChrono.
	 */
	Chronometer totalChrono;
	Chronometer lapChrono;
	AutoLapTimer autoLapTimer;
	/**
	 * Used by saveWorkout for the start and end time text in the summary line.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"HH:mm:ss dd-MM-yyyy");

	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss");
	/**
	 * initViews sets a minimum of two integer digits, so 5 is shown as 05 in time strings and lap
	 * numbers.
	 */
	static NumberFormat twoDigitFormat = NumberFormat.getInstance();

	/**
	 * Two decimals; distances in metres are divided by 1000 before formatting, so 1234 m shows as
	 * 1.23.
	 */
	static NumberFormat distanceFormat = new DecimalFormat("0.00");

	/**
	 * Static distance sum that saveWorkout rebuilds from consecutive track points; the live
	 * on-screen distance comes from appState.totalDistance instead.
	 */
	static float totalDistance = 0;
	static float lastDistance = 0;
	static double currentSpeed = 0;
	static double averageSpeed = 0;
	static double averagePace = 0;
	static double currentPace = 0;
	static long lastElapsed = 0;
	/**
	 * running is true from startWorkout or restoreWorkout until a confirmed stop. paused is
	 * toggled by btnPause and only matters while running is true.
	 */
	boolean running = false;
	boolean useGps = false;
	boolean stopRequested = false;
	boolean resumeRequested = false;
	static AppGlobalVariables appState;
	int durationSeconds = 0;
	boolean paused = false;
	/**
	 * Filled in loadSettings from the ringtone preferences.
	 */
	Uri lapRingtone = null;
	Uri intervalRingtone = null;
	Uri exerciseRingtone = null;
	Integer defaultMinutes = 5;
	Integer defaultSeconds = 50;
	NumberFormat preciseFormat = NumberFormat.getInstance();
	/**
	 * Finished-lap table rows, newest first. It is persisted under SplitsWebView so that
	 * restoreWorkout can rebuild the table.
	 */
	String splitsHtml = "";
	/**
	 * Kept by onPrepareOptionsMenu; case 3 of onActivityResult reads it to change the workout
	 * icon, so it is null until the menu has been prepared once.
	 */
	Menu optionsMenu;
	/**
	 * Runs periodicSaver on the thread that created the activity.
	 */
	Handler uiHandler = new Handler();

	// Google Maps Params
	private static com.google.android.gms.maps.GoogleMap map = null;
	/**
	 * Marker placed at the last point by the previous drawRoute call; it is static like map so
	 * that it survives from one call to the next.
	 */
	private static com.google.android.gms.maps.model.Marker endMarker = null;

	/**
	 * Copies current and average speed and pace from appState and rewrites every live label, with
	 * distance shown in km. Active time is AppGlobalVariables.activeSeconds converted to
	 * milliseconds for AppUtils.formatDuration, so 3725 s is passed as 3725000. The route is
	 * redrawn only when at least two track points exist, since a line needs two ends.
	 */
	private static void refreshStats(Integer pointCount) {
		// update various stats and labels in a safe way

		currentSpeed = appState.getCurrentSpeed();
		averageSpeed = appState.getAverageSpeed();
		averagePace = appState.getAveragePace();
		currentPace = appState.getCurrentPace();
		long lastSeconds = AppGlobalVariables.activeSeconds % 60 ;
		long activeMinutes = AppGlobalVariables.activeSeconds / 60 % 60 ;
		long activeHours = AppGlobalVariables.activeSeconds / 3600 ;
		String currentActiveTimeStr = twoDigitFormat.format(activeHours)
				.toString() + ":"
				+ twoDigitFormat.format(activeMinutes).toString() + ":"
				+ twoDigitFormat.format(lastSeconds).toString();
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		activeTimeView.setText(AppUtils.formatDuration(AppGlobalVariables.activeSeconds * 1000));
		resumeView.setText(distanceFormat.format(currentSpeed)); // speed label
		paceView.setText(distanceFormat.format(currentPace)); // pace label
		speedAvgView.setText(distanceFormat.format(averageSpeed)); // speed label avg
		paceAvgView.setText(distanceFormat.format(averagePace)); // pace label avg
		// distance label
		distanceView.setText(distanceFormat.format(AppGlobalVariables.totalDistance / 1000));
		// verify trackPoints to redraw map
		if (AppGlobalVariables.trackPoints.size() > 1) {
			drawRoute();
		}

	}

	/**
	 * Builds the static notification from NotificationCompat.Builder with notificationIntent and the exercise icon, then
	 * replaces its content view with a RemoteViews on R.layout.notification holding the title,
	 * message, chronometer and icon. The icon is chosen as follows: Ride gets the bike pictogram,
	 * Swim gets the swim pictogram, and Run or any other value gets the run pictogram. This method
	 * only builds the notification; updateNotification edits and posts the same object.
	 * notificationIntent must be set before this call.
	 */
	private void createNotification(String title, String message) {
		appState.getElapsedTime();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int notificationIcon;
		if (AppGlobalVariables.exercise.equals("Ride")) {
			notificationIcon = R.drawable.bike_pictogram_n;
		} else if (AppGlobalVariables.exercise.equals("Run")) {
			notificationIcon = R.drawable.run_pictogram_n;
		} else if (AppGlobalVariables.exercise.equals("Swim")) {
			notificationIcon = R.drawable.swim_pictogram_n;
		} else {
			notificationIcon = R.drawable.run_pictogram_n;
		}
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				notificationIcon);

		notification = new NotificationCompat.Builder(this).setContentIntent(
				notificationIntent).setLargeIcon(bm)
				.setSmallIcon(notificationIcon).build();
				notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
				notification.contentView.setTextViewText(R.id.notiftitle, title);
				notification.contentView.setTextViewText(R.id.notiftext, message);
				// The notification chronometer counts from AppGlobalVariables.elapsedTime and runs
				// only while workoutStarted is true.
				notification.contentView.setChronometer(R.id.notechrono, AppGlobalVariables.elapsedTime, null,AppGlobalVariables.workoutStarted);
				notification.contentView.setImageViewResource(R.id.notifimage, notificationIcon);
	}

	/**
	 * Rebuilds the whole route from appState.trackPoints on every call: a blue polyline through
	 * all points, a Finish marker on the last point, and the camera centred there. A Start marker
	 * is added only when there are exactly two points, the first time a line can be drawn, so
	 * later calls do not add it again. Any exception ends in a No Points to draw toast; examples
	 * are an empty list failing at get(0), or map still being null before initMap has received it.
	 */
	public static void drawRoute() {
		try {
			MarkerOptions startM;
			double startLat = appState.trackPoints.get(0).getLatitude();
			double startLng = appState.trackPoints.get(0).getLongitude();
			double lastLat = 0;
			double lastLng = 0;
			int i;
			int size = appState.trackPoints.size();
			// Begin PolyLine
			PolylineOptions polylineOptions = new PolylineOptions().width(2).color(
					Color.BLUE).geodesic(true);
			// Add start marker
			if (size == 2) {
				startM = new MarkerOptions().position(new LatLng(startLat, startLng))
						.title("Start")
								.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120.0f));
				map.addMarker(startM);
			} else {
				if (endMarker != null) {
					endMarker.remove();
				}
			}
			// After the loop, lastLat and lastLng hold the final point, which the Finish marker
			// and the camera use.
			for (i = 0; i < AppGlobalVariables.trackPoints.size(); i++) {
				lastLat = appState.trackPoints.get(i).getLatitude();
				lastLng = appState.trackPoints.get(i).getLongitude();
				polylineOptions.add(new LatLng(lastLat, lastLng));
			}
			// Add Polyline
			map.addPolyline(polylineOptions);
			// Add end marker
			startM = new MarkerOptions().position(new LatLng(lastLat, lastLng))
					.title("Finish")
							.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(300.0f));
					endMarker = map.addMarker(startM);
					// Center camera in last location
					map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
							.newLatLng(new LatLng(lastLat, lastLng)));

		} catch (Exception e) {
			Toast.makeText(appState.getApplicationContext(),
					"No Points to draw", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Binds every view, so it must run after setContentView. Each call also resets gpsAvailable,
	 * locationListening and splitsSent to false and reads the preferences editor used by
	 * startWorkout and btnSplit.
	 */
	private void initViews() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		gpsAvailable = false;
		locationListening = false;
		splitsSent = false;
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		distanceView = (TextView) findViewById(R.id.Distance);
		resumeView = (TextView) findViewById(R.id.resume);
		speedAvgView = (TextView) findViewById(R.id.speedavg);
		workoutTypeView = (TextView) findViewById(R.id.workout_type);
		paceView = (TextView) findViewById(R.id.pace);
		paceAvgView = (TextView) findViewById(R.id.paceavg);
		activeTimeView = (TextView) findViewById(R.id.activetime);
		playLayout = (LinearLayout) findViewById(R.id.ln_play);
		splitsWebView = (WebView) findViewById(R.id.SplitsWebView);
		controlsLayout = (LinearLayout) findViewById(R.id.ln_add_stop_pause);
		gpsStatusView = (TextView) findViewById(R.id.gpssignal);
		gpsStatusView.setText("GPS Search");
		gpsStatusView.setTextColor(Color.BLACK);
		// Blink animation
		blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
		blinkAnimation.setDuration(500);
		blinkAnimation.setStartOffset(20);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		gpsStatusView.startAnimation(blinkAnimation);
		// end blink animation
		twoDigitFormat.setMinimumIntegerDigits(2);
		preciseFormat.setMinimumFractionDigits(3);
		lapLabelView = (TextView) findViewById(R.id.exercise);
		startButton = (Button) findViewById(R.id.btnstart);
		stopButton = (Button) findViewById(R.id.btnstop);
		splitButton = (Button) findViewById(R.id.btnsplit);
		// Holding the stop button long enough for a long click opens the stop confirmation.
		stopButton.setOnLongClickListener(new View.OnLongClickListener() {
			// stop long click
			@Override
			public boolean onLongClick(View view) {
				btnStopNew(view);
				return true;
			}
		});
		// Returning false leaves the event unconsumed, so normal click and long-click handling
		// still run next to this hold check. For example, a release 5200 ms after the press gives
		// more than 5000 and calls btnStopNew.
		stopButton.setOnTouchListener(new View.OnTouchListener() {
			// stop after 5 sec touch
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lastTouchDown = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((System.currentTimeMillis() - lastTouchDown) > 5000) {
						btnStopNew(view);
					}
				}
				return false;
			}
		});
		pauseButton = (Button) findViewById(R.id.btnpause);
		totalChrono = (Chronometer) findViewById(R.id.chronometer1);
		lapChrono = (Chronometer) findViewById(R.id.chronometer2);
		gpsIcon = (ImageView) findViewById(R.id.idgps);

	}

	/**
	 * Resets all per-workout state, stamps the start time, starts both chronometers from now and
	 * commits the restart data. restoreWorkout and the periodic saver later read back the keys
	 * written here: c1, c2, isstarted, start_time, iSplit, SplitsWebView, Tsecs, secsinpause and
	 * workout_finished. The call to map.clear() requires that initMap has already stored map.
	 */
	private void startWorkout() {
		appState.trackPoints.clear();
		lastIndex = 0;
		totalDistance = 0;
		lastDistance = 0;
		lastElapsed = 0;
		appState.totalDistance = 0;
		appState.activeSeconds = 0;
		appState.pauseCount = 0;
		// save workoutPreferences
		appState.startCalendar = Calendar.getInstance();
		appState.startTimeMillis = appState.startCalendar.getTimeInMillis();
		appState.startDate = appState.startCalendar.getTime();
		appState.workoutStarted = true;
		// update GPS notification
		this.updateNotification("iMax "+AppGlobalVariables.exercise+ " Time:", "Distance: "+appState.getFormattedDistance() + " Km");

		// Both ends start at the last known location, so saveWorkout has two points to fall back
		// on when too few samples arrive.
		appState.firstLocation = AppGlobalVariables
				.fetchLastKnownLocationOther();
		appState.lastLocation = AppGlobalVariables.fetchLastKnownLocationOther();

		lapChrono.setBase(SystemClock.elapsedRealtime());
		lapChrono.start();
		totalChrono.setBase(SystemClock.elapsedRealtime());
		totalChrono.start();
		appState.getElapsedTime();

		running = true;
		paused = false;
		state = "Counting";
		splitsHtml = "";
		lapCount = 0;
		restCount = 0;
		intervalCount = 0;

		// Saves at once and then every minute while workoutStarted stays true.
		startPeriodicSave();
		controlsLayout.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
		lapLabelView.setText("Lap " + String.valueOf(lapCount + 1));
		long t1 = totalChrono.getBase();
		long t2 = lapChrono.getBase();
		prefsEditor.putLong("c1", t1);
		prefsEditor.putLong("c2", t2);
		prefsEditor.putBoolean("isstarted", appState.workoutStarted);
		// Stale keys from an earlier workout are dropped. SharedPreferences.Editor applies
		// removals before puts at commit, so Tsecs ends up holding the freshly reset
		// activeSeconds.
		prefsEditor.remove("Tsecs");
		prefsEditor.remove("AllPoints");
		prefsEditor.putLong("start_time", appState.startTimeMillis);
		prefsEditor.putLong("stop_time", appState.startTimeMillis);
		prefsEditor.putInt("iSplit", lapCount);
		prefsEditor.putString("SplitsWebView", splitsHtml);
		prefsEditor.putLong("Tsecs", appState.activeSeconds);
		prefsEditor.putLong("secsinpause", appState.pausedSeconds);
		prefsEditor.putBoolean("workout_finished", false);
		prefsEditor.putString("myclass", "Route");
		prefsEditor.commit();
		// The auto-lap period is 60 times the AutoLapTime minutes plus its seconds, as loaded by
		// loadSettings; 1 and 30 give 90 seconds, and 0 and 0 leave auto-lap off.
		appState.autoLapTime = 60 * net.simonvt.numberpicker.WorkoutSettings.minutes
				.get("AutoLapTime") + net.simonvt.numberpicker.WorkoutSettings.seconds
				.get("AutoLapTime");
		if (appState.autoLapTime > 0) {
			startAutoLap();
		}
		AppUtils.speak("workout started");
		// draw route
		map.clear(); // delete old routes
		refreshStats(0);
	}

	/**
	 * Stamps the end time and clears isstarted at once, so a relaunch will not restore this
	 * workout. It exports the track when there is at least one point. It then shows a dialog that
	 * cannot be cancelled, so the workout is saved only when Ok is pressed.
	 */
	private void finishWorkout() {
		appState.endCalendar = Calendar.getInstance();

		appState.endTimeMillis = appState.endCalendar.getTimeInMillis();
		appState.endDate = appState.endCalendar.getTime();

		// reset controls
		appState.workoutStarted = false;
		prefsEditor.putBoolean("isstarted", appState.workoutStarted);
		prefsEditor.commit();

		// With points present, the label becomes Outdoor plus the exercise, and GPX, CSV and
		// summary exports are written through WorkoutStore before the dialog appears.
		if (appState.trackPoints.size() > 0) {
			appState.exerciseLabel = "Outdoor " + appState.exercise;
			WorkoutStore.exportGpx(appState.trackPoints);
			// save .csv file
			WorkoutStore.writeCsv(appState.trackPoints);
			WorkoutStore.saveSummary();

		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle("Workout Details");

		// Set an EditText view to get user input
		LinearLayout distanceRow = new LinearLayout(this);
		LinearLayout descriptionRow = new LinearLayout(this);
		LinearLayout dialogLayout = new LinearLayout(this);
		distanceRow.setOrientation(LinearLayout.HORIZONTAL);
		descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		final TextView tv_distance = new TextView(this);
		final TextView tv_description = new TextView(this);
		final EditText input = new EditText(this);
		final EditText input2 = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		tv_distance.setText(" Distance(meters): ");
		input2.setInputType(InputType.TYPE_CLASS_TEXT);
		tv_description.setText(" Description: ");
		distanceRow.addView(tv_distance);
		distanceRow.addView(input);
		descriptionRow.addView(tv_description);
		descriptionRow.addView(input2);
		dialogLayout.addView(descriptionRow);
		dialogLayout.setPadding(20, 20, 20, 20);
		// The distance field starts from distancePreference, which loadSettings reads from
		// prefDistance; the description starts from the current exercise label.
		input.setText(appState.distancePreference);
		input2.setText(appState.exerciseLabel);
		alert.setView(dialogLayout);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				appState.distancePreference = input.getText().toString();
				appState.exerciseLabel = input2.getText().toString();
				appState.indoorFlag = "0";

				// too few track points: generate pace points
				if (appState.trackPoints.size() < 5) {
					appState.lastLocation = appState.fetchLastKnownLocation();
					appState.indoorFlag = "1";
					appState.lastLocation.setTime(appState.endTimeMillis);
					if (appState.distancePreference.matches("\\d{1,9}") && Integer.valueOf(appState.distancePreference) > 100) {
						WorkoutStore w1 = new WorkoutStore(null, 0L, 0L, 0);
						w1.generatePacePoints();
						appState.trackPoints = w1.points;
					}
				}
				AppUtils.speak("workout finished");
				try {
					saveWorkout();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Workout not saved", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The distance row is added only when the measured total is under 100, which lets the user
		// type a distance when GPS measured little; the description row is always shown.
		if (appState.totalDistance < 100) {
			dialogLayout.addView(distanceRow);
		}
		alert.show();

	}

	/**
	 * Writes the finished workout to WorkoutStore, to the database, as a line appended to the
	 * private workout file, and as html, txt and url files named by the start millis in the
	 * external files directory. It then opens ViewMap on that base name. It expects startDate,
	 * endDate and endTimeMillis to have been set by finishWorkout.
	 */
	private void saveWorkout() {
		// With fewer than 5 points, the first and last known locations are appended, so index 0
		// and index lastIndex always exist in the code below.
		if (appState.trackPoints.size() < 5) {
			Toast.makeText(getApplicationContext(), "size zero",
					Toast.LENGTH_SHORT).show();
			appState.trackPoints.add(appState.firstLocation);
			appState.trackPoints.add(appState.lastLocation);
		}

		if (saveToCalendar) {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("description", appState.exerciseLabel);
			intent.putExtra("beginTime", appState.startTimeMillis);
			intent.putExtra("allDay", false);
			intent.putExtra("eventLocation",
					appState.lastLocation.getLatitude() + ","
							+ appState.lastLocation.getLongitude());
			intent.putExtra("endTime", appState.endTimeMillis);
			intent.putExtra("title", appState.exercise + " completed");
			startActivity(intent);
		}
		WorkoutStore.saveWorkout(appState.trackPoints);
		lastIndex = appState.trackPoints.size() - 1;
		Toast.makeText(this, "size " + String.valueOf(lastIndex),
				Toast.LENGTH_SHORT).show();
		// Adds each leg from point i to point i+1, so n points give n-1 legs. totalDistance is
		// static and added to here; startWorkout and restoreWorkout reset it to 0.
		for (int i = 0; i < lastIndex; i++) {
			totalDistance += appState.trackPoints.get(i).distanceTo(
					appState.trackPoints.get(i + 1));
		}
		// save summary

		String sLat1 = String.valueOf(appState.trackPoints.get(0).getLatitude());
		String sLng1 = String
				.valueOf(appState.trackPoints.get(0).getLongitude());
		String sLatend = String.valueOf(appState.trackPoints.get(lastIndex)
				.getLatitude());
		String sLngend = String.valueOf(appState.trackPoints.get(lastIndex)
				.getLongitude());
		String sLoc1 = sLat1 + "," + sLng1;
		String sLocend = sLatend + "," + sLngend;

		String wayPoints;
		// With up to 20 legs, every point except the last is joined with a bar, starting at point
		// 0; the end point appears only as loc2.
		if (lastIndex <= 20) {
			wayPoints = String.valueOf(appState.trackPoints.get(0)
					.getLatitude())
					+ ","
					+ String.valueOf(appState.trackPoints.get(0).getLongitude());
			for (int i = 1; i < lastIndex; i++) {
				wayPoints += "|"
						+ String.valueOf(appState.trackPoints.get(i)
								.getLatitude())
						+ ","
						+ String.valueOf(appState.trackPoints.get(i)
								.getLongitude());
			}
		} else {
			// sample 20 evenly spaced way points
			Integer fator = lastIndex / 20;
			// fator is lastIndex divided by 20 in integer division, and the points used are fator,
			// 2*fator and so on up to 20*fator, which never passes lastIndex. For example,
			// lastIndex 45 gives fator 2 and indices 2, 4 through 40. Locale.US always prints a
			// dot as the decimal separator.
			wayPoints = String.format(Locale.US, "%.8f",
					appState.trackPoints.get(fator).getLatitude())
					+ ","
					+ String.format(Locale.US, "%.8f",
							appState.trackPoints.get(fator).getLongitude());
			for (int i = 2; i <= 20; i++) {
				wayPoints += "|"
						+ String.format(Locale.US, "%.8f",
								appState.trackPoints.get(fator * i)
										.getLatitude())
						+ ","
						+ String.format(Locale.US, "%.8f",
								appState.trackPoints.get(fator * i)
										.getLongitude());
			}
		}

		// Start, end and waypoint coordinates are placed into a query string stored in mapUrl.
		mapUrl = "http://apps.example/showworkoutmap.php"
				+ "?loc1=" + sLat1 + "," + sLng1 + "&loc2=" + sLatend + ","
				+ sLngend + "&way=" + wayPoints;
		String startTimeString = dateTimeFormat
				.format(appState.startDate);
		String endTimeString = dateTimeFormat.format(appState.endDate);
		// The duration comes from wall-clock milliseconds. For example, 3725000 ms is 3725 s,
		// giving elapsedHours 1, elapsedMinutes 2 and elapsedSeconds 5.
		durationSeconds = (int) (appState.endTimeMillis - appState.startTimeMillis) / 1000;
		elapsedSeconds = durationSeconds % 60;
		elapsedMinutes = (durationSeconds / 60) % 60;
		elapsedHours = (durationSeconds / 60 / 60) % 60;
		String startTimeMillis = String.valueOf(appState.startTimeMillis);
		// appState.durationText receives the formatted duration, which becomes the fourth field
		// of the summary.
		appState.durationText = AppUtils
				.formatDuration(appState.endTimeMillis
						- appState.startTimeMillis);
		// From here on, distancePreference holds the summed track distance in metres, not the
		// typed value.
		appState.distancePreference = String.valueOf(totalDistance);
		// Commas in the description become dots so that the label cannot add fields to the
		// comma-separated summary.
		appState.exerciseLabel = appState.exerciseLabel.replace(",", ".");
		String endTimeMillis = String.valueOf(appState.endTimeMillis);
		// The field order is: start time text, exercise, label, duration, start millis, end
		// millis, start latitude and longitude, end latitude and longitude, and distance. The
		// database row gets indoorFlag appended as a twelfth field.
		String summary = startTimeString + "," + appState.exercise + ","
				+ appState.exerciseLabel + ","
				+ appState.durationText + "," + startTimeMillis + ","
				+ endTimeMillis + "," + sLat1 + "," + sLng1 + "," + sLatend
				+ "," + sLngend + "," + appState.distancePreference;
		String html = "<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\"><tbody>"
				+ appState.lapTableHeader + splitsHtml + "</tbody></table>";
		// The .url file content is the start, the end and the waypoints, separated by semicolons.
		String loc = sLoc1 + ";" + sLocend + ";" + wayPoints;

		// save workout summary in DB
		appState.database.insertWorkout(summary + ","
				+ appState.indoorFlag);
		summary = summary.concat("\n");
		try { // save summary
			// MODE_APPEND adds this workout after earlier ones instead of replacing the file.
			FileOutputStream fos = openFileOutput(
					appState.workoutFileName,
					Context.MODE_PRIVATE | Context.MODE_APPEND);
			fos.write(summary.getBytes());
			fos.close();
			FileOutputStream fos2 = new FileOutputStream(new File(
					getExternalFilesDir(null), startTimeMillis + ".html"));
			fos2.write(html.getBytes());
			fos2.close();
			FileOutputStream fos3 = new FileOutputStream(new File(
					getExternalFilesDir(null), startTimeMillis + ".txt"));
			fos3.write(summary.getBytes());
			fos3.close();
			// write loc;wp1;wp2;...
			FileOutputStream fos4 = new FileOutputStream(new File(
					getExternalFilesDir(null), startTimeMillis + ".url"));
			fos4.write(loc.getBytes());
			fos4.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String exercise;
			String exerciseLabelenc;
			String stopTimeenc;
			String startTimenc;
			exercise = URLEncoder.encode(appState.exercise, "UTF-8");
			exerciseLabelenc = URLEncoder.encode(appState.exerciseLabel,
					"UTF-8");
			stopTimeenc = URLEncoder.encode(endTimeString, "UTF-8");
			startTimenc = URLEncoder.encode(startTimeString, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ViewMap receives a file Uri for the start-millis base name without an extension; the
		// .html, .txt and .url files share that name.
		Uri openUri = Uri.fromFile(new File(getExternalFilesDir(null),
				startTimeMillis));
		Intent intent = new Intent(this, ViewMap.class);
		intent.setData(openUri);
		// workout_finished marks the stored workout as closed.
		prefsEditor.putBoolean("workout_finished", true);
		prefsEditor.commit();
		startActivity(intent);

	}

	/**
	 * Called by periodicSaver each minute while a workout runs. It stores the live distance as
	 * Tdis and the active seconds as Tsecs, overwriting the previous values.
	 */
	private void saveProgress() {
		// save preferences
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putFloat("Tdis", appState.totalDistance);
		editor.putLong("Tsecs", appState.activeSeconds);
		editor.commit();
	}

	/**
	 * Rebuilds a running workout after the activity is recreated, from what startWorkout, btnSplit
	 * and the saver stored; it does nothing unless appState.workoutStarted is true. The
	 * chronometers are set from wall-clock time since start_time. For example, a start 600000 ms
	 * ago gives a base of elapsedRealtime minus 600000, so both read 10:00.
	 */
	private void restoreWorkout() {
		Log.d("RestoreWorkout", "inicio metodo");
		lastIndex = 0;
		totalDistance = 0;
		if (appState.workoutStarted) {
			// recupera valores do ultimo save
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			appState.startTimeMillis = settings.getLong("start_time", 0);
			appState.startCalendar = Calendar.getInstance();
			appState.startCalendar.setTimeInMillis(appState.startTimeMillis);
			appState.startDate = appState.startCalendar.getTime();
			// The first location takes the stored start time as its timestamp.
			appState.firstLocation = AppGlobalVariables.fetchLastKnownLocation();
			appState.firstLocation.setTime(appState.startTimeMillis);
			appState.lastLocation = AppGlobalVariables.fetchLastKnownLocation();
			long nowMillis = Calendar.getInstance().getTimeInMillis();
			long millisAgo = nowMillis - appState.startTimeMillis;
			// update chronometers
			Log.d("RestoreWorkout", "setup1");

			totalChrono.setBase(SystemClock.elapsedRealtime() - millisAgo);
			lapChrono.setBase(SystemClock.elapsedRealtime() - millisAgo);
			appState.elapsedTime = totalChrono.getBase();
			totalChrono.start();
			lapChrono.start();

			running = true;
			paused = false;
			splitsHtml = "";
			restCount = 0;
			intervalCount = 0;
			state = "Counting";
			controlsLayout.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.GONE);
			String html = "";
			lapCount = 0;
			// Lap count and split rows come back from the values btnSplit committed, so the next
			// lap number continues from there.
			if (settings.contains("iSplit")) {
				lapCount = settings.getInt("iSplit", 0);
			}
			splitsHtml = settings.getString("SplitsWebView", "");
			// An empty stored table loads an empty page instead of a table with only a header.
			if (!splitsHtml.equals("")) {
				String html1 = "<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\"><tbody>"
						+ appState.lapTableHeader
						+ splitsHtml
						+ "</tbody></table>";
				html = "<html><body style=\"color:black;font-family:Helvetica;font-size:12px;\"'background-color:transparent' ><p align=\"justify\">"
						+ html1 + "</p></body></html>";
			}

			splitsWebView.loadDataWithBaseURL(null, html, "text/html",
					"base64", null);
			lapLabelView.setText("Lap " + String.valueOf(lapCount + 1));
			// When no points are in memory, they are reloaded from the CSV through WorkoutStore,
			// and a toast shows how many were restored.
			if (appState.trackPoints == null) {
				appState.trackPoints = new ArrayList<Location>();
			}
			if (appState.trackPoints.isEmpty()) {
				appState.totalDistance = 0;
				appState.activeSeconds = 0;
				if (WorkoutStore.loadWorkout()) {
					Toast.makeText(
							this,
							"restored points from csv : "
									+ String.valueOf(appState.trackPoints
											.size()), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							this,
							"csv not exist"
									+ String.valueOf(appState.trackPoints.size()),
							Toast.LENGTH_SHORT).show();
				}
			}

			refreshStats(0);
			startPeriodicSave();
			// Auto-lap restarts with the same period rule as in startWorkout, counting from now
			// rather than from the last lap.
			appState.autoLapTime = 60 * net.simonvt.numberpicker.WorkoutSettings.minutes
					.get("AutoLapTime") + net.simonvt.numberpicker.WorkoutSettings.seconds
					.get("AutoLapTime");
			if (appState.autoLapTime > 0) {
				startAutoLap();
			}
			AppUtils.speak("workout restored");

		}
		Log.d("fim metodo", "restore workout");
	}

	/**
	 * Runs the saver at once on the calling thread; the runnable then reposts itself every 60000
	 * ms.
	 */
	private void startPeriodicSave() {
		periodicSaver.run();
	}

	/**
	 * removeCallbacks drops every pending post of periodicSaver, which ends the chain no matter
	 * how many times it was started.
	 */
	private void stopPeriodicSave() {
		uiHandler.removeCallbacks(periodicSaver);
	}

	/**
	 * Saves only while workoutStarted is true, but keeps rescheduling itself even when no workout
	 * runs, until stopPeriodicSave is called.
	 */
	private Runnable periodicSaver = new Runnable() {
		@Override
		public void run() {

			try {
				if (appState.workoutStarted) {
					saveProgress();
				}
			} finally {
				// always reschedule, even if saving throws
				uiHandler.postDelayed(periodicSaver, 1 * 60 * 1000);
			}
		}
	};

	/**
	 * Starts a countdown of autoLapTime seconds that ticks each second; 90 becomes 90000 ms. Each
	 * call creates a new AutoLapTimer and replaces the reference to any earlier one.
	 */
	private void startAutoLap() {
		autoLapTimer = new AutoLapTimer(appState.autoLapTime * 1000, 1000);
		autoLapTimer.start();
	}

	/**
	 * A countdown whose finish records an automatic split and restarts the timer, which gives one
	 * lap every autoLapTime seconds. Once workoutStarted is false, the next finish does nothing
	 * and the chain ends. onTick is empty.
	 */
	public class AutoLapTimer extends CountDownTimer { // regular lap interval
		public AutoLapTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {
			if (appState.workoutStarted) {
				// The timer restarts before the split, so the next lap period starts counting at
				// the same moment this lap is recorded.
				autoLapTimer.start();
				// chamar split aqui
				btnSplit(new View(appState.appContext));
				AppUtils.playRingtone(appState.lapRingtone);
			}
		} // end onfinish

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	/**
	 * Dispatches MyService messages by arg1. A value above 1 is a location update that refreshes
	 * the stats and the route; 1 shows a first-location toast; 0 shows a trainer active toast;
	 * negative values are ignored. Being static, it reaches the screen only through the static
	 * views and appState.
	 */
	public static class ServiceMessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			int pointCount = message.arg1;
			if (pointCount > 1) {
				refreshStats(pointCount);
			} else if (pointCount == 1) {
				// first location found
				Toast.makeText(appState.appContext,
						"service got first location", Toast.LENGTH_SHORT).show();
			} else if (pointCount == 0) {
				// start trainer
				Toast.makeText(appState.appContext, "trainer active", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Matches the three GPS broadcasts named in appState; statusReceiver passes each action to
	 * updateGpsStatus.
	 */
	private static IntentFilter createIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(appState.actionGpsConnected);
		intentFilter.addAction(appState.actionGpsDisconnected);
		intentFilter.addAction(appState.actionGpsNewLocation);
		return intentFilter;
	}

	/**
	 * Toggles between the splits web view and the map fragment. Before toggling, the fragment side
	 * gets the web view's current visibility, so the two always end up opposite. appState.layoutId
	 * holds the layout id chosen in loadSettings. On route_black, the total chronometer and
	 * distance turn cyan over the splits and black over the map. The menu calls this with a null
	 * view, which is never read.
	 */
	public void ShowHideMap(View view) {
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.maproute);
		WebView w = (WebView) findViewById(R.id.SplitsWebView);
		mapFragment.getView().setVisibility(w.getVisibility());
		w.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout lnrlyt = (LinearLayout) findViewById(R.id.L9);
		if (w.getVisibility() == View.GONE) {
			w.setVisibility(View.VISIBLE);
			if (appState.layoutId == R.layout.route_black) {
				totalChrono.setTextColor(Color.CYAN);
				distanceView.setTextColor(Color.CYAN);
			}
		} else {
			w.setVisibility(View.GONE);
			if (appState.layoutId == R.layout.route_black) {
				totalChrono.setTextColor(Color.BLACK);
				distanceView.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * Called by statusReceiver with broadcast actions and by onResume with the action that matches
	 * appState.gpsFixed. The connected action shows a steady green GPS Fixed label, and the
	 * disconnected action shows a blinking red GPS Lost label. Any other action only updates the
	 * notification text.
	 */
	public void updateGpsStatus(String action) {
		this.updateNotification("iMax ", appState.gpsStatusText);
		if (action.equals(appState.actionGpsConnected)) {
			gpsIcon.setBackgroundResource(R.drawable.network_signal_ok);
			gpsStatusView.setText("GPS Fixed");
			gpsStatusView.setTextColor(Color.GREEN);
			gpsStatusView.setAnimation(null);
			gpsIcon.setMaxHeight(20);
			gpsIcon.setMaxHeight(20);
			Toast.makeText(appState.appContext, "GPS Signal Fixed !",
					Toast.LENGTH_SHORT).show();
		} else if (action.equals(appState.actionGpsDisconnected)) {
			gpsIcon.setBackgroundResource(R.drawable.network_signal_nok);
			gpsStatusView.setText("GPS Lost");
			gpsStatusView.setTextColor(Color.RED);
			gpsStatusView.setAnimation(blinkAnimation);
			gpsIcon.setMaxHeight(20);
			gpsIcon.setMaxHeight(20);
			Toast.makeText(appState.appContext, "GPS Signal Lost !",
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Edits the notification built by createNotification and reposts it under
	 * appState.notificationId; the message remove cancels it instead. notificationManager is assigned
	 * in createNotification, so this must not run before it. The icon mapping is the same as in
	 * createNotification.
	 */
	public void updateNotification(String title, String message) {
		if (message.equals("remove")) {
			notificationManager.cancel(appState.notificationId);
		} else {
			appState.getElapsedTime();
			int notificationIcon;
			if (AppGlobalVariables.exercise.equals("Ride")) {
				notificationIcon = R.drawable.bike_pictogram_n;
			} else if (AppGlobalVariables.exercise.equals("Run")) {
				notificationIcon = R.drawable.run_pictogram_n;
			} else if (AppGlobalVariables.exercise.equals("Swim")) {
				notificationIcon = R.drawable.swim_pictogram_n;
			} else {
				notificationIcon = R.drawable.run_pictogram_n;
			}
			notification.contentView.setTextViewText(R.id.notiftitle, title);
			notification.contentView
					.setTextViewText(R.id.notiftext, message);
			notification.contentView.setChronometer(R.id.notechrono,
					AppGlobalVariables.elapsedTime, null,
					AppGlobalVariables.workoutStarted);
			notification.contentView.setImageViewResource(R.id.notifimage,
					notificationIcon);
			notificationManager.notify(appState.notificationId, notification);
		}
	}

	/**
	 * Toggles pause, but only while running, and beeps on every press. Resuming moves both
	 * chronometer bases forward by the pause length; for example, a 30000 ms pause adds 30000 to
	 * each base, so the displayed times leave the pause out.
	 */
	public void btnPause(View view) {
		if (beepgen == null) beepgen = new ToneGenerator(AudioManager.STREAM_RING,
				ToneGenerator.MAX_VOLUME);
		beepgen.startTone(ToneGenerator.TONE_PROP_BEEP);
		Button b1 = (Button) view;
		if (running) {
			if (!paused) {
				// pause and save currentstats
				pauseStart = SystemClock.elapsedRealtime();
				lapChrono.stop();
				totalChrono.stop();
				paused = true;

			} else {
				// resume paused workout
				paused = false;
				// get paused duration
				long pausedDuration = SystemClock.elapsedRealtime()
						- pauseStart;
				lapChrono.setBase(lapChrono.getBase() + pausedDuration);
				totalChrono
						.setBase(totalChrono.getBase() + pausedDuration);
				lapChrono.start();
				totalChrono.start();
			}
		}
	}

	/**
	 * Records a lap, but only while running. It increments lapCount and builds a row with the lap
	 * number, lap time, total distance in km and total time. The row is put in front of
	 * splitsHtml, the table is reloaded, and iSplit and SplitsWebView are committed. Callers are
	 * the split button, AutoLapTimer, and btnStopNew once before stopping.
	 */
	public void btnSplit(View view) {
		if (beepgen == null) beepgen = new ToneGenerator(AudioManager.STREAM_RING,
				ToneGenerator.MAX_VOLUME);
		beepgen.startTone(ToneGenerator.TONE_PROP_BEEP);
		if (running) {
			lapCount++;
			Toast.makeText(getBaseContext(),
					"LAP " + twoDigitFormat.format(lapCount), Toast.LENGTH_SHORT).show();
			// Both values are whole seconds since the chronometer bases; for example, 125 is
			// formatted as 00:02:05.
			long totalElapsedSeconds = (SystemClock.elapsedRealtime() - totalChrono
					.getBase()) / 1000;
			long lapElapsedSeconds = (SystemClock.elapsedRealtime() - lapChrono
					.getBase()) / 1000;
			long lapSeconds = lapElapsedSeconds % 60;
			long lapMinutes = (lapElapsedSeconds / 60) % 60;
			long lapHours = (lapElapsedSeconds / 60 / 60) % 60;
			long totalSeconds = totalElapsedSeconds % 60;
			long totalMinutes = (totalElapsedSeconds / 60) % 60;
			long totalHours = (totalElapsedSeconds / 60 / 60) % 60;
			String ciclo = twoDigitFormat.format(lapCount);
			String tempo = twoDigitFormat.format(lapHours) + ":"
					+ twoDigitFormat.format(lapMinutes) + ":"
					+ twoDigitFormat.format(lapSeconds);
			String distancia = distanceFormat.format(appState.totalDistance / 1000);
			String totaltempo = twoDigitFormat.format(totalHours) + ":"
					+ twoDigitFormat.format(totalMinutes) + ":"
					+ twoDigitFormat.format(totalSeconds);
			String tr_string = "";
			// Even lap numbers get a cyan row and odd ones a gray row, so neighbouring laps
			// alternate.
			if (lapCount % 2 == 0) {
				tr_string = "<tr style=\"background:cyan;color:black;font-family:Helvetica;font-size:12px;\">";
			} else {
				tr_string = "<tr style=\"background:gray;color:cyan;font-family:Helvetica;font-size:12px;\">";
			}
			String tr = tr_string + "<td valign=\"top\" nowrap=\"nowrap\">"
					+ ciclo + "</td><td valign=\"top\" nowrap=\"nowrap\">"
					+ tempo + "</td><td valign=\"top\" nowrap=\"nowrap\">"
					+ distancia
					+ "</td><td valign=\"top\" nowrap=\"nowrap\">"
					+ totaltempo + "</td></tr>";
			// The new row goes first, so the latest lap is always at the top.
			splitsHtml = tr + splitsHtml;
			String html2 = "<table cellpadding=\"0\" cellspacing=\"0\" border=\"1\" width=\"100%\"><tbody>"
					+ appState.lapTableHeader
					+ splitsHtml
					+ "</tbody></table>";
			String html = "<html><body style=\"margin:0;padding:0;color:black;font-family:Helvetica;font-size:12px;\"'background-color:transparent' ><p align=\"justify\">"
					+ html2 + "</p></body></html>";
			splitsWebView.loadDataWithBaseURL(null, html, "text/html",
					"base64", null);
			lapLabelView.setText("Lap "
					+ String.valueOf(lapCount + 1));
			Log.d("URL ", html);
			this.updateNotification("iMax", "LAP: " + ciclo
					+ " TIME: " + tempo);
			// The lap chronometer restarts from now only when not paused; while paused it stays
			// stopped with its old base.
			if (!paused) {
				lapChrono.stop();
				lapChrono.setBase(SystemClock.elapsedRealtime());
				lapChrono.start();
			}
			// editor

			prefsEditor.putInt("iSplit", lapCount);
			prefsEditor.putString("SplitsWebView", splitsHtml);
			prefsEditor.commit();
			AppUtils.speak("Lap " + String.valueOf(lapCount) + " finished");

		}
	} // end split clock

	/**
	 * Stamps a provisional start time into appState and the static fields of
	 * net.simonvt.numberpicker.WorkoutSettings. It then reloads settings and clears the split table and
	 * counters. The workout starts at once when gpsAvailable is true; otherwise it starts only
	 * after Yes in the GPS not available dialog. startWorkout stamps the start time again when it
	 * actually runs.
	 */
	public void btnStart(View view) {
		this.buttonView = view;
		if (beepgen == null) beepgen = new ToneGenerator(AudioManager.STREAM_RING,
				ToneGenerator.MAX_VOLUME);
		beepgen.startTone(ToneGenerator.TONE_PROP_BEEP);
		// initialize variables
		net.simonvt.numberpicker.WorkoutSettings.startCalendar = Calendar.getInstance();
		net.simonvt.numberpicker.WorkoutSettings.startTimeMillis = net.simonvt.numberpicker.WorkoutSettings.startCalendar.getTimeInMillis();
		net.simonvt.numberpicker.WorkoutSettings.startDate = net.simonvt.numberpicker.WorkoutSettings.startCalendar.getTime();
		appState.startCalendar = net.simonvt.numberpicker.WorkoutSettings.startCalendar;
		appState.startTimeMillis = net.simonvt.numberpicker.WorkoutSettings.startTimeMillis;
		appState.startDate = net.simonvt.numberpicker.WorkoutSettings.startDate;
		// loadSettings runs again here, so setting changes made since onCreate apply to this
		// workout.
		loadSettings();
		splitsHtml = "";
		splitsWebView.loadDataWithBaseURL(null, splitsHtml, "text/html",
				"base64", null);
		lapCount = 0;
		restCount = 0;
		intervalCount = 0;
		if (gpsAvailable) {
			startWorkout();
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(
					buttonView.getContext()).create();

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("GPS not available");
			alertDialog.setMessage("Do you want continue ?");
			alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startWorkout();
				}
			});

			alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertDialog.show();

		}

	} // end start clock

	/**
	 * A plain tap only shows a hint; stopping requires a long press or a hold, both wired in
	 * initViews.
	 */
	public void btnStop(View view) {
		Toast.makeText(appState.appContext,
				"press and hold to stop workout", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks for confirmation. On Yes, it swaps the controls back to the start button and clears
	 * isstarted in memory and in preferences. If a workout is running, it then records the last
	 * partial lap, stops the chronometers, finishes the workout and stops the periodic saver.
	 */
	public void btnStopNew(final View view) {
		if (beepgen == null) beepgen = new ToneGenerator(AudioManager.STREAM_RING,
				ToneGenerator.MAX_VOLUME);
		beepgen.startTone(ToneGenerator.TONE_PROP_BEEP);
		buttonView = view;

		AlertDialog alertDialog = new AlertDialog.Builder(
				buttonView.getContext()).create();

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle("Stop Workout");
		alertDialog.setMessage("Do you want to stop this workout ?");

		alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				controlsLayout.setVisibility(View.GONE);
				playLayout.setVisibility(View.VISIBLE);
				appState.workoutStarted = false;
				prefsEditor.putBoolean("isstarted",
						appState.workoutStarted);
				prefsEditor.commit();
				if (running) {
					// btnSplit runs before running is cleared, because it does nothing unless
					// running is true.
					btnSplit(view);
					totalChrono.stop();
					lapChrono.stop();
					running = false;
					paused = false;
					finishWorkout();
					// disable counter
					stopPeriodicSave();
				}

			}
		});

		alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();

	} // end stop clock

	/**
	 * With a workout active, asks before discarding it. Yes marks the workout finished and not
	 * started in preferences, so nothing is restored on the next launch, and then closes. With no
	 * workout active, it closes at once.
	 */
	public void confirmClose() {
		if (appState.workoutStarted) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("Close Application");
			alertDialog.setMessage("Discard active workout ?");

			alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					appState.workoutStarted = false;
					prefsEditor.putBoolean("workout_finished", true);
					prefsEditor.putBoolean("isstarted", false);
					prefsEditor.commit();
					finish();
				}
			});

			alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertDialog.show();

		} else {
			finish();
		}
	}

	/*
	 * Initialize Map
	 */
	public void initMap() {
		// Acts only when map is null. It asks the fragment for the map asynchronously; the
		// callback stores the map, centres the camera on the last known location and draws the
		// route. A SecurityException shows a Please enable GPS toast.
		if (map == null) {
			Log.d("Route:", "map is null");
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.maproute);
			mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {

				@Override
				public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
					try {
						map = googleMap;
						Location myLocation = AppGlobalVariables.fetchLastKnownLocation();
						Log.d("MyLocation:", String.valueOf(myLocation
								.getLatitude())
								+ ";"
								+ String.valueOf(myLocation.getLongitude()));
						LatLng latlng = new LatLng(myLocation.getLatitude(),
								myLocation.getLongitude());
						map.setMyLocationEnabled(true);

						CameraPosition ll = new CameraPosition.Builder()
								.target(latlng).zoom(15f).build();
						map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(ll));
						drawRoute();

					} catch (SecurityException e) {
						Toast.makeText(appState.getBaseContext(),
								"Please enable GPS", Toast.LENGTH_LONG).show();

					} catch (IllegalStateException e1) {
						// map not laid out yet: draw once it is loaded
						map.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {

							@Override
							public void onMapLoaded() {
								drawRoute();
							}
						});
					}

				}
			});
			new GoogleMapOptions().zOrderOnTop(true);

		}
	}

	/**
	 * Reads preferences into appState, this class's static fields and the static maps of
	 * net.simonvt.numberpicker.WorkoutSettings. For AutoLapTime, LapTime, Int, WarmUp and CoolDown, the minutes
	 * go into map a and the seconds into map b, and map c gets true when 60 times the minutes plus
	 * the seconds is above 0. For example, 1 and 30 give 90 and true, while 0 and 0 give false.
	 * Integer.parseInt throws NumberFormatException on non-numeric stored text.
	 */
	public void loadSettings() {
		appState = AppGlobalVariables.getInstance();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// workoutStarted follows the stored isstarted flag, so a workout begun before the process
		// restarted still counts as active.
		appState.workoutStarted = sp.getBoolean("isstarted", false);
		saveToCalendar = sp.getBoolean("save_to_calendar", true);
		stopAfterCooldown = sp.getBoolean("stop_after_cooldown", true);
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("AutoLapTime",
				Integer.parseInt(sp.getString("prefAutoMin", "0")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("AutoLapTime",
				Integer.parseInt(sp.getString("prefAutoSec", "0")));
		appState.autoLapTime = 60 * net.simonvt.numberpicker.WorkoutSettings.minutes
				.get("AutoLapTime") + net.simonvt.numberpicker.WorkoutSettings.seconds
				.get("AutoLapTime");
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime") + net.simonvt.numberpicker.WorkoutSettings.seconds
				.get("AutoLapTime")) > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("AutoLapTime", true);
		} else {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("AutoLapTime", false);
		}
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("LapTime",
				Integer.parseInt(sp.getString("prefMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("LapTime",
				Integer.parseInt(sp.getString("prefSec", "0")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("LapTime") + net.simonvt.numberpicker.WorkoutSettings.seconds
				.get("LapTime")) > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("LapTime", true);
		} else {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("LapTime", false);
		}
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("Laps",
				Integer.parseInt(sp.getString("prefLaps", "1")));
		// A stored lap count of 0 is replaced by 1, and the Laps flag is set to true.
		if (60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("Laps") == 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Laps", true);
			net.simonvt.numberpicker.WorkoutSettings.minutes.put("Laps", 1);
		}
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("Int",
				Integer.parseInt(sp.getString("prefIntMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("Int",
				Integer.parseInt(sp.getString("prefIntSec", "0")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("Int") + net.simonvt.numberpicker.WorkoutSettings.seconds
				.get("Int")) > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Int", true);
		} else {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Int", false);
		}
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("WarmUp",
				Integer.parseInt(sp.getString("WarmUpMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("WarmUp",
				Integer.parseInt(sp.getString("WarmUpSec", "0")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("WarmUp") + net.simonvt.numberpicker.WorkoutSettings.seconds
				.get("WarmUp")) > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("WarmUp", true);
		} else {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("WarmUp", false);
		}
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("CoolDown",
				Integer.parseInt(sp.getString("CoolDownMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("CoolDown",
				Integer.parseInt(sp.getString("CoolDownSec", "0")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("CoolDown") + net.simonvt.numberpicker.WorkoutSettings.seconds
				.get("CoolDown")) > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("CoolDown", true);
		} else {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("CoolDown", false);
		}
		warmUpMinutes = Integer.parseInt(sp.getString("WarmUpMin", "1"));
		savedWarmUpMinutes = warmUpMinutes;
		warmUpSeconds = Integer.parseInt(sp.getString("WarmUpSec", "0"));
		savedWarmUpSeconds = warmUpSeconds;
		coolDownMinutes = Integer.parseInt(sp.getString("CoolDownMin", "1"));
		savedCoolDownMinutes = coolDownMinutes;
		coolDownSeconds = Integer.parseInt(sp.getString("CoolDownSec", "0"));
		savedCoolDownSeconds = coolDownSeconds;
		lapMinutes = Integer.parseInt(sp.getString("prefMin", "1"));
		savedLapMinutes = lapMinutes;
		lapSeconds = Integer.parseInt(sp.getString("prefSec", "0"));
		savedLapSeconds = lapSeconds;
		intervalMinutes = Integer.parseInt(sp.getString("prefIntMin", "1"));
		intervalSeconds = Integer.parseInt(sp.getString("prefIntSec", "0"));
		laps = Integer.parseInt(sp.getString("prefLaps", "1"));
		savedLaps = laps;
		// The chosen layout id is kept in appState.layoutId; onCreate passes it to setContentView
		// and ShowHideMap compares against it.
		if (sp.getString("prefTheme", "Red/White").equals("Red/White")) {
			appState.layoutId = R.layout.route;
		} else {
			appState.layoutId = R.layout.route_black;
		}
		net.simonvt.numberpicker.WorkoutSettings.exercise = sp.getString("prefExercise", "Run");
		appState.exercise = net.simonvt.numberpicker.WorkoutSettings.exercise;
		net.simonvt.numberpicker.WorkoutSettings.distancePreference = sp.getString("prefDistance", "0");
		appState.distancePreference = net.simonvt.numberpicker.WorkoutSettings.distancePreference;
		// The label is reset to Indoor plus the exercise; finishWorkout switches it to Outdoor
		// when track points exist.
		net.simonvt.numberpicker.WorkoutSettings.exerciseLabel = "Indoor " + net.simonvt.numberpicker.WorkoutSettings.exercise;
		appState.exerciseLabel = net.simonvt.numberpicker.WorkoutSettings.exerciseLabel;

		// The elapsed countdown fields start at the warm-up values.
		elapsedMinutes = warmUpMinutes;
		elapsedSeconds = warmUpSeconds;
		if (sp.getString("ringtonePrefLap", "NULL") != "NULL") {
			lapRingtone = Uri.parse(sp.getString("ringtonePrefLap", "NULL"));
		}
		if (sp.getString("ringtonePrefInt", "NULL") != "NULL") {
			intervalRingtone = Uri.parse(sp.getString("ringtonePrefInt", "NULL"));
		}
		if (sp.getString("ringtonePrefExercise", "NULL") != "NULL") {
			exerciseRingtone = Uri.parse(sp.getString("ringtonePrefExercise",
					"NULL"));
		}
	}

	/**
	 * The request codes come from onOptionsItemSelected and set_workout_type. Code 1 reloads
	 * settings, code 3 applies a new workout type to the label and the menu icon, and code 4
	 * relaunches this activity. Code 2 has no case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case (1): {
			loadSettings();
		}
			break;
		case (3): {
			appState.exercise = prefs.getString("prefExercise", "Run");
			appState.exerciseLabel = "Indoor " + appState.exercise;
			workoutTypeView.setText(appState.exerciseLabel);
			// optionsMenu is set in onPrepareOptionsMenu, which runs before the menu can open the
			// chooser.
			MenuItem mi = optionsMenu.findItem(R.id.setworkout);
			int workoutIcon = R.drawable.workout_pictogram;

			if (appState.exercise.equals("Ride")) {
				workoutIcon = R.drawable.bike_pictogram_black;
			} else if (appState.exercise.equals("Run")) {
				workoutIcon = R.drawable.run_pictogram_black;
			} else if (appState.exercise.equals("Swim")) {
				workoutIcon = R.drawable.swim_pictogram_black;
			} else if (appState.exercise.equals("Walk")) {
				workoutIcon = R.drawable.walk_pictogram;
			}
			Drawable dr = getResources().getDrawable(workoutIcon);
			mi.setIcon(dr);
		}
			break;
		case (4): {
			Intent intent = new Intent(this, Route.class);
			startActivity(intent);
		}
			break;

		}
	}

	/**
	 * During a workout, back opens the home screen instead of finishing, so the activity, the
	 * saver and the service keep running; otherwise the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		if (appState.workoutStarted) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			finish();
		}
	}

	/**
	 * The order matters. loadSettings must come before setContentView, because the layout id comes
	 * from it. notificationIntent must exist before createNotification, which must in turn come
	 * before any updateNotification. initViews must follow setContentView. The receiver and the
	 * service are started here and are released in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize appState object
		appState = AppGlobalVariables.getInstance();
		appState.lastExtras = savedInstanceState;
		appState.activityClass = Route.class;
		// appContext is set only when empty, so an earlier context stays in place.
		if (appState.appContext == null) {
			appState.appContext = this;
		}
		appState.lastIntent = getIntent();

		registerReceiver(statusReceiver, createIntentFilter());
		loadSettings();
		setContentView(appState.layoutId);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/square_sans_serif.ttf");
		face = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
		// force the overflow menu even on devices with a menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}

		// Both a fresh start and a recreation with saved state set creating, which makes onResume
		// reset the map and try restoreWorkout.
		if (savedInstanceState == null) {
			inflater = getLayoutInflater();
			splashView = inflater.inflate(R.layout.splash_chrono, (ViewGroup) findViewById(R.id.splash_chrono));
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(splashView);
			toast.show();
			Toast.makeText(this, "oncreate is null", Toast.LENGTH_LONG).show();
			Log.d("inicio", "oncreate is null ");
			com.google.android.gms.maps.MapsInitializer.initialize(this);
			creating = true;

		} else {
			Toast.makeText(this, "oncreate not null", Toast.LENGTH_LONG)
					.show();
			creating = true;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.list_background_pressed)));

		// The pending intent reopens the intent that launched this activity.
		notificationIntent = PendingIntent.getActivity(appState.appContext, 0,
				appState.lastIntent, 0);
				createNotification("iMax", "iMax Trainer App");
		// start service
		serviceIntent = new Intent(this, MyService.class);
		serviceIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The Messenger lets MyService send the arg1 codes that serviceHandler dispatches.
		Messenger messenger = new Messenger(serviceHandler);
		serviceIntent.putExtra("MESSENGER", messenger);
		startService(serviceIntent);
		// prepare sounds
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// soundLoaded becomes true after any load completes, whatever the status value.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				soundLoaded = true;
			}
		});
		beepId = soundPool.load(this, R.raw.sound1, 1);
		alarmId = soundPool.load(this, R.raw.sound2, 1);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// For example, stream volume 7 with a maximum of 15 gives a volumeRatio of about 0.47.
		volumeRatio = actualVolume / maxVolume;

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		filter.addAction(android.content.Intent.ACTION_MEDIA_BUTTON);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock that also wakes the device on acquire keeps the CPU running while
		// the screen is off, until onDestroy releases it.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Window win = getWindow();
		// The window is shown over the lock screen and keeps the screen on.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		pauseStart = 0;
		workoutTypeView.setText(appState.exerciseLabel);
		resumeView.setText("0");
		speedAvgView.setText("0");
		lapLabelView.setText("Lap Time");
		distanceView.setText("0");
		resumeView.setText("0");
		speedAvgView.setText("0");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.route, menu);
		return true;
	}

	/**
	 * Cancels the notification, unregisters the GPS receiver, stops the saver and releases the
	 * wake lock and the tone generator. The service is
	 * stopped only when no workout is active, so tracking continues after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		this.updateNotification("iMax", "remove");
		unregisterReceiver(statusReceiver);
		stopPeriodicSave();
		wakeLock.release();
		if (beepgen != null) beepgen.release();
		if (!appState.workoutStarted) {
			stopService(serviceIntent);
		}
		super.onDestroy();

	}

	/**
	 * Each chooser gets its own request code, which onActivityResult dispatches on; the home
	 * button goes through confirmClose.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// show confirm dialog
			confirmClose();
			break;
		case R.id.setworkout:
			Intent setWorkout = new Intent(this, SetWorkoutTypeNew.class);
			startActivityForResult(setWorkout, 3);
			break;
		case R.id.menu_settings1:
			Intent open = new Intent(this, UserSettingActivityOri.class);
			startActivityForResult(open, 1);
			break;
		case R.id.menu_settings2:
			WorkoutHtmlViewer.showWorkout(R.raw.about);
			break;
		case R.id.showhidemap:
			// Show hide maps view
			ShowHideMap(null);
			break;
		case R.id.menu_settings5:
			Intent openWorkoutChooser = new Intent(this, WorkoutChooser.class);
			startActivityForResult(openWorkoutChooser, 2);
			break;

		}
		return true;
	}

	/**
	 * Clearing creating sends later resumes to the branch that keeps the existing map and skips
	 * restoreWorkout.
	 */
	@Override
	public void onPause() {
		super.onPause();
		creating = false;
		if (isFinishing()) {
			this.updateNotification("iMax", "onPause finishing");
		} else { // not finishing
			if (appState.workoutStarted) {
				this.updateNotification("iMax", AppGlobalVariables.exercise+" Workout active");
			} else {
				this.updateNotification("iMax", AppGlobalVariables.exercise+" Workout stoped");
			}
		}
	}

	/**
	 * Shows the pictogram for the current exercise (Walk included) and keeps the menu for
	 * onActivityResult.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.setworkout);
		int workoutIcon = R.drawable.workout_pictogram;

		if (appState.exercise.equals("Ride")) {
			workoutIcon = R.drawable.bike_pictogram_black;
		} else if (appState.exercise.equals("Run")) {
			workoutIcon = R.drawable.run_pictogram_black;
		} else if (appState.exercise.equals("Swim")) {
			workoutIcon = R.drawable.swim_pictogram_black;
		} else if (appState.exercise.equals("Walk")) {
			workoutIcon = R.drawable.walk_pictogram;
		}
		Drawable dr = getResources().getDrawable(workoutIcon);
		mi.setIcon(dr);

		// get options menu
		optionsMenu = menu;
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRestart() {
		this.updateNotification("iMax", "onRestart");
		super.onRestart();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.updateNotification("iMax", "onRestore");
		if (appState.workoutStarted) {
			Log.d("restoring state", "app is started");
		}
		Log.d("Restore", "restoring state");
	}

	/**
	 * appState is fetched again and debugMode is set false; onStop sets it true. After onCreate,
	 * map is reset to null so that initMap binds the new fragment, and a workout flagged
	 * as started is restored. Otherwise the existing route is redrawn when it has two or more
	 * points. The GPS label is then reapplied from appState.gpsFixed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		appState = AppGlobalVariables.getInstance();
		appState.debugMode = false;
		if (creating) {
			map = null;
			this.updateNotification("iMax", "onResume - iscreating");
			initMap();
			if (appState.workoutStarted) {
				restoreWorkout();
			}

		} else {
			initMap();
			if (appState.workoutStarted) {
				if (appState.trackPoints != null) {
					if (appState.trackPoints.size() > 1) {
						drawRoute();
					}
				}
				this.updateNotification("iMax "+AppGlobalVariables.exercise+ " Time:", "Distance: "+appState.getFormattedDistance() + " Km");
			} else {
				this.updateNotification("iMax", "Stoped");
			}
		}
		// verify gps status to show it
		if (appState.gpsFixed) {
			updateGpsStatus(appState.actionGpsConnected);
		} else {
			updateGpsStatus(appState.actionGpsDisconnected);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (appState.workoutStarted) {
			Log.d("saving state", "app is started");
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * debugMode goes true while the screen is hidden, and the notification states whether a
	 * workout is still active.
	 */
	@Override
	public void onStop() {
		super.onStop();
		appState.debugMode = true;
		if (appState.workoutStarted) {
			this.updateNotification("iMax", AppGlobalVariables.exercise+" Workout active");
		} else {
			this.updateNotification("iMax", AppGlobalVariables.exercise+" Workout stoped");
		}

	}

	/**
	 * Static so that the static paths and every lifecycle callback post the same notification
	 * object.
	 */
	static Notification notification;
	static PendingIntent notificationIntent;
	View buttonView;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(android.content.ComponentName name,
				IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Passes each received GPS action to updateGpsStatus on the activity's thread.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			updateGpsStatus(action);
		}
	};

	/**
	 * Layout click handler that opens the same workout-type chooser as the menu, with request code
	 * 3.
	 */
	public void set_workout_type(View view) {
		Intent setWorkout = new Intent(this, SetWorkoutTypeNew.class);
		startActivityForResult(setWorkout, 3);
	}

}
