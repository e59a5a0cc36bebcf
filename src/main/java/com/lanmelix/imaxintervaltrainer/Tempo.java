package com.lanmelix.imaxintervaltrainer;

import android.app.AlertDialog;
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
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Views and counters are mostly static so that refreshStats, which the static MessageHandler
 * calls, can write to them without an activity reference.
 */
public class Tempo extends AppCompatActivity {

	/**
	 * Lap count read by loadPreferences from "prefLaps"; defaultLaps keeps the value as first
	 * loaded.
	 */
	static int laps, defaultLaps;
	/**
	 * Minutes and seconds parsed from preferences by loadPreferences; each default* field keeps
	 * the value as it was loaded.
	 */
	static int lapMinutes, lapSeconds, defaultLapMinutes, defaultLapSeconds,
			warmUpMinutes, warmUpSeconds, defaultWarmUpMinutes,
			defaultWarmUpSeconds, coolDownMinutes, coolDownSeconds,
			defaultCoolDownMinutes, defaultCoolDownSeconds, intervalMinutes,
			intervalSeconds;
	/**
	 * Seeded with the warm-up minutes and seconds by loadPreferences, then overwritten by
	 * finishWorkout with the hours, minutes and seconds between start and end time.
	 */
	static int elapsedHours, elapsedSeconds, elapsedMinutes;
	/**
	 * Passed to the service inside a Messenger in onCreate; messages it receives drive the live
	 * statistics display.
	 */
	public static Handler messageHandler = new MessageHandler();
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Whole seconds between start and end time, computed by finishWorkout.
	 */
	int totalElapsedSeconds;
	/**
	 * Bound in onCreate; refreshStats and refreshLapDisplay write to them, so onCreate has to have
	 * run before the service's messages can be shown.
	 */
	static TextView distanceView, lapView, resumeView, paceView,
			workoutTypeView, activeTimeView, speedAvgView, paceAvgView,
			gpsStatusView;
	LinearLayout addStopPauseLayout, playLayout;
	/**
	 * workoutActive is true from startWorkout or restoreWorkout until a confirmed stop, and
	 * btnPause and btnSplit do nothing while it is false; saveToCalendar comes from the
	 * "save_to_calendar" preference.
	 */
	boolean workoutActive, splitEnabled, saveToCalendar;
	/**
	 * paused is flipped by btnPause and decides whether btnSplit restarts the lap chronometer;
	 * gpsAvailable is set false in onCreate, so btnStart asks for confirmation before starting.
	 */
	boolean stopAfterCooldown, gpsAvailable, soundLoaded,
			restartPending, paused, finishing;
	String locationProvider;
	/**
	 * totalDistance is reset when a workout starts and is used by finishWorkout to add up the
	 * distances between consecutive track points in meters.
	 */
	static float totalDistance, announcement;
	static double currentSpeed, speedAverage, paceAverage, currentPace;
	Chronometer chronoWorkout, chronoLap;
	WebView webViewSplits;
	Button btnSplit, btnPause, btnStop, btnStart;
	/**
	 * Cleared at start and on restore.
	 */
	static long lastSplitTime;
	Vibrator vibrator;
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	int gpsPointCount;
	Uri mapUri, eventUri, shareUri;
	/**
	 * elapsedRealtime reading taken when pause begins; resuming uses it to measure how long the
	 * workout was paused.
	 */
	long pauseStartTime;
	NumberFormat preciseFormat = NumberFormat.getInstance();
	/**
	 * Formats the start and end dates in the summary line, e.g. "14:05:09 03-02-2020".
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"HH:mm:ss dd-MM-yyyy");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss");
	/**
	 * Two-decimal format for speed, pace and distance; integerFormat is given a minimum of two
	 * integer digits in onCreate, so 5 prints as "05".
	 */
	static NumberFormat decimalFormat = new DecimalFormat("0.00");
	static NumberFormat integerFormat = NumberFormat.getInstance();
	/**
	 * Lap rows as HTML, newest first; saved under "SplitsWebView" and wrapped in a table with
	 * appState.lapTableHeader whenever it is shown or written to a file.
	 */
	String splitsHtml = "";
	String workoutState;
	BroadcastReceiver mediaReceiver;
	ComponentName remote;
	private SoundPool soundPool;
	private int startSoundId, splitSoundId;
	AudioManager audioManager;
	float volumeLevel;
	/**
	 * lapNumber counts finished laps, so the label always shows lapNumber + 1 as the current lap.
	 */
	static int splitIndex = 0, lapNumber = 0;
	View splashView;
	Animation blinkAnimation;
	static AppGlobalVariables appState;
	static android.app.NotificationManager notificationManager;
	static android.app.Notification notification;
	Intent serviceIntent;
	static android.app.PendingIntent contentIntent;
	Typeface squareFont, digitalFont;
	View currentView;
	boolean freshStart;
	PowerManager.WakeLock wakeLock;
	ToneGenerator toneGenerator;
	/**
	 * Created only when the auto lap interval is above zero; cancelAutoLap skips it while null.
	 */
	LapTimer lapTimer;
	LayoutInflater inflater;
	Menu mOptionsMenu;
	ImageView gpsIcon;
	String mapUrl;

	/**
	 * Wall-clock time of the last touch-down on the stop button, compared on release to detect a
	 * hold of more than five seconds.
	 */
	private long touchDownTime;

	/**
	 * Registered in onCreate with buildActionFilter and unregistered in onDestroy; it hands every
	 * matching action string to onGpsStateChanged.
	 */
	private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			onGpsStateChanged(intentAction);
		}
	};

	/**
	 * Copies current and average speed and pace from appState and writes them, the active time and
	 * the distance in kilometers to the static views; every service message with arg1 above 1 ends
	 * up here.
	 */
	private static void refreshStats(Integer pointCount) {
		currentSpeed = appState.getCurrentSpeed();
		speedAverage = appState.getAverageSpeed();
		paceAverage = appState.getAveragePace();
		currentPace = appState.getCurrentPace();

		long displaySeconds = appState.activeSeconds % 60;
		long displayMinutes = appState.activeSeconds / 60 % 60;
		long hours = appState.activeSeconds / 60 / 60;
		String time = integerFormat.format(hours).toString() + ":"
				+ integerFormat.format(displayMinutes).toString() + ":"
				+ integerFormat.format(displaySeconds).toString();
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		// formatDuration takes milliseconds, so activeSeconds is scaled by 1000 first.
		activeTimeView.setText(AppUtils.formatDuration(appState.activeSeconds * 1000));
		resumeView.setText(decimalFormat.format(currentSpeed));
		paceView.setText(decimalFormat.format(currentPace));
		speedAvgView.setText(decimalFormat.format(speedAverage));
		paceAvgView.setText(decimalFormat.format(paceAverage));
		// Distance is kept in meters, so dividing by 1000 gives kilometers, e.g. 5000 shows as
		// "5.00".
		distanceView.setText(decimalFormat.format(AppGlobalVariables.totalDistance / 1000));

	}

	/**
	 * Builds the notification that showNotification later updates: the icon follows the exercise,
	 * falling back to the run pictogram for any other value, and a custom content view shows
	 * title, text and a chronometer based on appState.elapsedTime that runs only while a workout
	 * is started.
	 */
	@SuppressWarnings("deprecation")
	private void updateNotification(String title, String text) {
		appState.getElapsedTime();

		notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int image = R.drawable.run_pictogram_n;
		if (appState.exercise.equals("Ride"))
			image = R.drawable.bike_pictogram_n;
		else if (appState.exercise.equals("Run"))
			image = R.drawable.run_pictogram_n;
		else if (appState.exercise.equals("Swim"))
			image = R.drawable.swim_pictogram_n;
		Bitmap bm = BitmapFactory.decodeResource(getResources(), image);

		// The built notification is kept in the static field, because showNotification only swaps
		// its content view and posts it.
		notification = new NotificationCompat.Builder(this).setContentIntent(contentIntent).setLargeIcon(bm).setSmallIcon(image).build();

		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		notification.contentView.setTextViewText(R.id.notiftitle, title);
		notification.contentView.setTextViewText(R.id.notiftext, text);
		notification.contentView.setChronometer(R.id.notechrono,
				appState.elapsedTime, null, appState.workoutStarted);
		notification.contentView.setImageViewResource(R.id.notifimage, image);

	}

	/**
	 * Shows average speed and pace, active time, formatted distance and the current lap label;
	 * restoreWorkout calls it to refill the screen after recreation.
	 */
	private void refreshLapDisplay() {
		speedAverage = appState.getAverageSpeed();
		paceAverage = appState.getAveragePace();
		long displaySeconds = appState.activeSeconds % 60;
		long displayMinutes = appState.activeSeconds / 60 % 60;
		int hours = (int) (appState.activeSeconds / 60 / 60);
		String time = integerFormat.format(hours).toString() + ":"
				+ integerFormat.format(displayMinutes).toString() + ":"
				+ integerFormat.format(displaySeconds).toString();
		System.out.println();
		speedAvgView.setText(decimalFormat.format(speedAverage));
		paceAvgView.setText(decimalFormat.format(paceAverage));
		activeTimeView.setText(AppUtils.formatDuration(appState.activeSeconds * 1000));
		distanceView.setText(appState.getFormattedDistance());
		// Shows the lap in progress, one more than the finished laps; e.g. after two laps it reads
		// "Lap 3".
		lapView.setText("Lap " + String.valueOf(lapNumber + 1));

	}

	// starts a new workout session
	private void startWorkout() {

		// prepare track points
		appState.trackPoints = new ArrayList<Location>();
		appState.trackPoints.clear();

		// init gps counters
		gpsPointCount = 0;

		// init proper vars
		totalDistance = 0;
		announcement = 0;
		lastSplitTime = 0;
		appState.totalDistance = 0;
		appState.activeSeconds = 0;

		appState.pauseCount = 0;
		appState.pausedSeconds = 0;
		// prepare workout
		appState.startCalendar = Calendar.getInstance();
		// Start time is kept both as milliseconds and as a Date; btnSplit, finishWorkout and the
		// preferences all read these values.
		appState.startTimeMillis = appState.startCalendar.getTimeInMillis();
		appState.startDate = appState.startCalendar.getTime();

		// Set before showNotification so the notification chronometer is created running.
		appState.workoutStarted = true;
		showNotification("iMax " + appState.exercise + " Time:",
				"Distance: " + appState.getFormattedDistance() + " Km");

		chronoLap.setBase(SystemClock.elapsedRealtime());
		chronoLap.start();
		chronoWorkout.setBase(SystemClock.elapsedRealtime());
		chronoWorkout.start();
		// The notification chronometer uses the same elapsedRealtime base as the workout
		// chronometer, so both show the same time.
		appState.elapsedTime = chronoWorkout.getBase();
		workoutActive = true;
		paused = false;
        workoutState="Counting";

		splitsHtml = "";

		lapNumber = 0;
		splitIndex = 0;

		// Runs one save at once and then reschedules itself every minute until stopPeriodicSave.
		startPeriodicSave();

		addStopPauseLayout.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
		lapView.setText("Lap " + String.valueOf(lapNumber + 1));

		/* set shared preferences */
		Long c1 = chronoWorkout.getBase();
		Long c2 = chronoLap.getBase();

		// c1 and c2 hold the chronometer bases; "isstarted" and "start_time" are what onResume and
		// restoreWorkout read to resume an unfinished workout.
		preferencesEditor.putLong("c1", c1);
		preferencesEditor.putLong("c2", c2);
		preferencesEditor.putString("myclass", "Tempo");
		preferencesEditor.putBoolean("isstarted", appState.workoutStarted);
		preferencesEditor.remove("Tsecs");
		preferencesEditor.remove("AllPoints");
		preferencesEditor.putLong("start_time", appState.startTimeMillis);
		// stop_time starts equal to start_time until the workout ends.
		preferencesEditor.putLong("stop_time", appState.startTimeMillis);
		preferencesEditor.putInt("iSplit", lapNumber);
		preferencesEditor.putString("SplitsWebView", splitsHtml);
		preferencesEditor.putLong("Tsecs", appState.activeSeconds);
		preferencesEditor.putLong("secsinpause", appState.pausedSeconds);
		preferencesEditor.putBoolean("workout_finished", false);
		preferencesEditor.commit();
		// These serve as fallback start and end points when the workout ends with no recorded
		// track points.
		appState.firstLocation=appState.fetchLastKnownLocationOther();
		appState.lastLocation=appState.fetchLastKnownLocationOther();

		// The same started flag is also written to a separate file opened with MODE_MULTI_PROCESS,
		// so other processes reading that file see it.
		SharedPreferences sharedpreferences = appState.appContext
				.getSharedPreferences("SharedPreferences",
						Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean("isstarted", appState.workoutStarted).commit();

		// Auto lap interval in seconds is the value stored under "AutoLapTime" in WorkoutSettings.minutes times 60
		// plus the one in WorkoutSettings.seconds, e.g. 1 and 30 give 90; the lap timer runs only when the sum is
		// positive.
		int autoLapSeconds = net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime");
		appState.autoLapTime = (net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime") * 60) + autoLapSeconds;
		if (appState.autoLapTime > 0)
			startAutoLap();
		AppUtils.speak("workout started");

		refreshStats(0);
	}

	// stops the workout and asks for its details
	private void showWorkoutDetails() {

		appState.endCalendar = Calendar.getInstance();
		appState.endTimeMillis = appState.endCalendar.getTimeInMillis();
		appState.endDate = appState.endCalendar.getTime();

		// save data to preferences
		appState.workoutStarted = false;

		preferencesEditor.putBoolean("isstarted", appState.workoutStarted);
		preferencesEditor.commit();

		// With recorded points the description defaults to "Outdoor" plus the exercise, replacing
		// the "Indoor" label set by loadPreferences.
		if (appState.trackPoints.size() > 0) {
			appState.exerciseLabel = "Outdoor " + appState.exercise;
			WorkoutStore.exportGpx(appState.trackPoints);
			WorkoutStore.writeCsv(appState.trackPoints);
			WorkoutStore.saveSummary();
		}
		AlertDialog.Builder workoutAlert = new AlertDialog.Builder(this);
		workoutAlert.setCancelable(false);
		workoutAlert.setTitle("Workout Details");
		LinearLayout linearLayoutDistance = new LinearLayout(this);
		LinearLayout linearLayoutExericise = new LinearLayout(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayoutDistance.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutExericise.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView distanceText = new TextView(this);
		TextView exerciseText = new TextView(this);
		final EditText txtDistance = new EditText(this);
		final EditText txtExercise = new EditText(this);
		// The number input type limits the keyboard to digits; the Ok handler parses only a field
		// of one to nine digits, so an empty field generates no pace points.
		txtDistance.setInputType(InputType.TYPE_CLASS_NUMBER);
		distanceText.setText(" Distance(meters): ");
		txtExercise.setInputType(InputType.TYPE_CLASS_TEXT);
		exerciseText.setText(" Description: ");
		linearLayoutDistance.addView(distanceText);
		linearLayoutDistance.addView(txtDistance);
		linearLayoutExericise.addView(exerciseText);
		linearLayoutExericise.addView(txtExercise);

		linearLayout.addView(linearLayoutExericise);
		linearLayout.setPadding(20, 20, 20, 20);
		txtDistance.setText(appState.distancePreference);
		txtExercise.setText(appState.exerciseLabel);

		workoutAlert.setView(linearLayout);
		workoutAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				appState.distancePreference = txtDistance.getText().toString();
				appState.exerciseLabel = txtExercise.getText().toString();
				appState.indoorFlag = "0";
				// Fewer than five points is treated as a workout without useful GPS: indoorFlag
				// becomes "1", the last location gets the end time, and for an entered distance
				// above 100 WorkoutStore generates pace points to replace the track.
				if (appState.trackPoints.size() < 5) {
					appState.indoorFlag = "1";
					appState.lastLocation.setTime(appState.endTimeMillis);
					if (appState.distancePreference.matches("\\d{1,9}") && Integer.valueOf(appState.distancePreference) > 100) {
						WorkoutStore ws = new WorkoutStore(null, 0L, 0L, 0);
						ws.generatePacePoints();
						appState.trackPoints = ws.points;
					}
				}
				AppUtils.speak("workout finished");
				finishWorkout();
			}
		});
		// without gps distance the distance is entered manually
		if (appState.totalDistance < 10)
			linearLayout.addView(linearLayoutDistance);
		workoutAlert.show();
	}

	// this method finishes workout and save data
	private void finishWorkout() {
		// An empty track would break the indexing below, so the start and end fallback locations
		// are added, leaving two points and one segment.
		if (appState.trackPoints.size() == 0) {
			Toast.makeText(getApplicationContext(), "size zero", Toast.LENGTH_SHORT).show();
			appState.trackPoints.add(appState.firstLocation);
			appState.trackPoints.add(appState.lastLocation);
		}
		WorkoutStore.saveWorkout(appState.trackPoints);

		if (saveToCalendar) {

			// add calendar event
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("description", appState.exerciseLabel);
			intent.putExtra("beginTime", appState.startTimeMillis);
			intent.putExtra("allDay", false);
			intent.putExtra("eventLocation", String.valueOf(appState.lastLocation.getLatitude())+","+String.valueOf(appState.lastLocation.getLongitude()));
			intent.putExtra("endTime", appState.endTimeMillis);
			intent.putExtra("title", (appState.exercise + " completed"));
			startActivity(intent);
		}

		// start creating map
		gpsPointCount = appState.trackPoints.size() - 1;
		Toast.makeText(this, "total of gps points : " + String.valueOf(gpsPointCount), Toast.LENGTH_SHORT).show();

		for (int i = 0; i < gpsPointCount; i++) {
			totalDistance += appState.trackPoints.get(i)
					.distanceTo(appState.trackPoints.get(i + 1));
		}

		String startPoint = String.valueOf(appState.trackPoints.get(0)
				.getLatitude())
				+ ","
				+ String.valueOf(appState.trackPoints.get(0).getLongitude());

		String endPoint = String
				.valueOf(appState.trackPoints.get(gpsPointCount).getLatitude())
				+ ","
				+ String.valueOf(appState.trackPoints.get(gpsPointCount)
						.getLongitude());
		String way = "";
		String startLatLng = String.valueOf(appState.trackPoints.get(0).getLatitude());
		String startLongitude = String.valueOf(appState.trackPoints.get(0).getLongitude());
		String endLatLng = String.valueOf(appState.trackPoints.get(gpsPointCount)
				.getLatitude());
		String endLongitude = String.valueOf(appState.trackPoints.get(gpsPointCount)
				.getLongitude());

		startLatLng = startLatLng + "," + startLongitude;
		endLatLng = endLatLng + "," + endLongitude;
		// With 20 or fewer segments every point except the last is joined with "|", each as
		// "latitude,longitude"; the last point is sent separately as loc2.
		if (gpsPointCount <= 20) {

			way = String.valueOf(appState.trackPoints.get(0).getLatitude())
					+ ","
					+ String.valueOf(appState.trackPoints.get(0).getLongitude());
			for (int i = 1; i < gpsPointCount; i++) {
				way += "|" + String.valueOf(appState.trackPoints.get(i).getLatitude())
						+ ","
						+ String.valueOf(appState.trackPoints.get(i).getLongitude());
			}
		} else {
			// sample 20 evenly spaced points along the track
			Integer jump = (gpsPointCount / 20);
			way = String.format(Locale.US, "%.8f", appState.trackPoints.get(jump)
					.getLatitude())
					+ ","
					+ String.format(Locale.US, "%.8f", appState.trackPoints.get(jump)
							.getLongitude());

			for (int i = 2; i <= 20; i++) {

				way += "|"
						+ String.format(Locale.US, "%.8f", appState.trackPoints
								.get((jump * i)).getLatitude())
						+ ","
						+ String.format(Locale.US, "%.8f", appState.trackPoints
								.get((jump * i)).getLongitude());
			}
		}
		mapUrl = "http://maps.example/showworkoutmap.php?loc1="
				+ startLatLng + "&" + "loc2=" + endLatLng + "&way=" + way;

		String startDate_ = dateTimeFormat.format(appState.startDate);
		String endDate_ = dateTimeFormat.format(appState.endDate);

		// Milliseconds between end and start divided by 1000, then split into parts, e.g. 3725
		// seconds give 1 hour, 2 minutes and 5 seconds.
		totalElapsedSeconds = (appState.endTimeMillis.intValue() - appState.startTimeMillis.intValue()) / 1000;
		elapsedSeconds = totalElapsedSeconds % 60;
		elapsedMinutes = (totalElapsedSeconds / 60) % 60;
		elapsedHours = ((totalElapsedSeconds / 60) / 60) % 60;

		// durationText receives the formatted duration, and distancePreference the summed track
		// distance in meters as text; both go into the summary line.
		appState.durationText = AppUtils.formatDuration(appState.endTimeMillis
				- appState.startTimeMillis);
		appState.distancePreference = String.valueOf(totalDistance);

		// start saving to file and dB
		String filename = appState.startTimeMillis.toString();
		// The summary is comma-separated, so commas in the description are turned into periods to
		// keep the field count fixed.
		appState.exerciseLabel = appState.exerciseLabel.replace(",", ".");
		// Field order: start date, exercise, description, duration, start and end milliseconds,
		// first and last point, and distance; the database row appends indoorFlag as one more
		// field.
		String summary = startDate_ + "," + appState.exercise + ","
				+ appState.exerciseLabel + "," + appState.durationText + ","
				+ appState.startTimeMillis.toString() + ","
				+ appState.endTimeMillis.toString() + "," + startPoint + ","
				+ endPoint + "," + appState.distancePreference;
		// Route file content: first point, last point and the sampled way, separated by
		// semicolons.
		String stringLoc=startPoint+";"+endPoint+";"+way;

		appState.database.insertWorkout(summary + "," + appState.indoorFlag);
		summary = summary.concat("\n");

		// Appends the summary to the private workout file and writes the lap table, summary and
		// route to external files; any exception is printed and the rest of the method still runs.
		try {
			FileOutputStream fos;
			fos = openFileOutput(appState.workoutFileName,
					Context.MODE_APPEND);
			fos.write(summary.getBytes());
			fos.close();
			FileOutputStream fosHtml = new FileOutputStream(new File(
					getExternalFilesDir(null), filename + ".html"));
			fosHtml.write(("<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\"><tbody>"+appState.lapTableHeader+splitsHtml+"</tbody></table>").getBytes());
			fosHtml.close();
			FileOutputStream fosTxt = new FileOutputStream(new File(
					getExternalFilesDir(null), filename + ".txt"));
			fosTxt.write(summary.getBytes());
			fosTxt.close();
			FileOutputStream fosUrl = new FileOutputStream(new File(
					getExternalFilesDir(null), filename + ".url"));
			fosUrl.write(stringLoc.getBytes());
			fosUrl.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast toast = Toast.makeText(getBaseContext(), summary,
				Toast.LENGTH_LONG);
		toast.show();

		// ViewMap gets the base file name without extension and receives the files written above
		// through it.
		Uri goTo = Uri.fromFile(new File(getExternalFilesDir(null), filename));
		Intent intent = new Intent(this, ViewMap.class);
		intent.setData(goTo);
		startActivity(intent);

		// Marks the workout finished so the saved session is not treated as one still to resume.
		appState.preferencesEditor.putBoolean("workout_finished", true);
		appState.preferencesEditor.commit();

	}

	/**
	 * Saves distance and active seconds; periodicSaveTask calls it every minute while a workout is
	 * started.
	 */
	private void saveProgress() {
		preferencesEditor.putFloat("Tdis", AppGlobalVariables.totalDistance);
		preferencesEditor.putLong("Tsecs", appState.activeSeconds);

		preferencesEditor.commit();
	}

	/**
	 * Resumes a workout after the activity was recreated: reloads lap count and lap rows, rebuilds
	 * the WebView, sets both chronometers back by the time since the saved start, reloads track
	 * points from the CSV when memory holds none, and restarts the periodic save and auto lap.
	 */
	private void restoreWorkout() {

		Log.d("inicio metodo", "RestoreWorkout");

		gpsPointCount = 0;
		totalDistance = 0;
		lastSplitTime = 0;
		if (appState.workoutStarted) {
			String webViewHtml = "";
			lapNumber = preferences.getInt("iSplit", 0);
			splitsHtml = preferences.getString("SplitsWebView", "");
			// With no saved rows the WebView is loaded with an empty string, which clears it.
			if (!splitsHtml.equals("")) {
				String tableHtml = "<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\"><tbody>"+appState.lapTableHeader+splitsHtml+"</tbody></table>";
				webViewHtml = "<html><body style=\"color:black;font-family:Helvetica;font-size:12px;\"'background-color:transparent' >"
						+ "<p align=\"justify\">"
						+ tableHtml
						+ "</p></body></html>";
			}
			webViewSplits.loadDataWithBaseURL(null, webViewHtml, "text/html",
					"base64", null);
			lapView.setText("Lap " + String.valueOf(lapNumber + 1));

			appState.startTimeMillis = preferences.getLong("start_time", 0);

			// prepare workout
			appState.startCalendar = Calendar.getInstance();
			appState.startCalendar.setTimeInMillis(appState.startTimeMillis);
			appState.startDate = appState.startCalendar.getTime();
			Calendar now = Calendar.getInstance();
			// Wall-clock time since the saved start; e.g. a workout started 10 minutes ago gives
			// 600000, so both chronometers resume showing 10:00.
			long millis = now.getTimeInMillis() - appState.startTimeMillis;

			chronoWorkout.setBase(SystemClock.elapsedRealtime());
			chronoLap.setBase(SystemClock.elapsedRealtime());
			// The lap chronometer is also set back to the workout start, so after a restore the
			// current lap counts from the beginning of the workout.
			chronoLap.setBase(SystemClock.elapsedRealtime() - millis);
			chronoWorkout.setBase(SystemClock.elapsedRealtime() - millis);
			chronoWorkout.start();
			chronoLap.start();

			appState.elapsedTime = chronoWorkout.getBase();
			workoutActive = true;
			paused = false;
			splitIndex = 0;
		    workoutState="Counting";

			addStopPauseLayout.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.GONE);

			// Track points are kept in the shared appState, so they may survive the activity and
			// are reloaded only when the list is empty.
			if (appState.trackPoints == null)
				appState.trackPoints = new ArrayList<Location>();

			if (appState.trackPoints.size() == 0) {
				appState.totalDistance = 0;
				appState.activeSeconds = 0;
				// A true result from loadWorkout is reported as restored points, with the number
				// now held in trackPoints.
				Boolean pointsRestored = WorkoutStore.loadWorkout();
				if (pointsRestored) {
					Toast.makeText(
							this,
							"restored points from csv : "
									+ String.valueOf(appState.trackPoints.size()),
							Toast.LENGTH_SHORT).show();

				} else
					Toast.makeText(
							this,
							"csv not exist "
									+ String.valueOf(appState.trackPoints.size()),
							Toast.LENGTH_SHORT).show();
			}
			refreshLapDisplay();
			startPeriodicSave();

			int autoLapSeconds = net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime");
			appState.autoLapTime = (net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime") * 60) + autoLapSeconds;
			if (appState.autoLapTime > 0)
				startAutoLap();
			AppUtils.speak("workout restored");
		}

		Log.d("inicio metodo", "restore workout");
		return;
	}

	/**
	 * Each call runs the task once and starts its own chain of one-minute repeats, so it is called
	 * once per started or restored workout; stopPeriodicSave removes the pending repeat.
	 */
	private void startPeriodicSave() {
		periodicSaveTask.run();
	}

	private void stopPeriodicSave() {
		uiHandler.removeCallbacks(periodicSaveTask);
	}

	/**
	 * Counts down one auto lap interval; when it ends while a workout is started it restarts
	 * itself, closes the lap through btnSplit and plays the lap sound, so laps keep closing at that
	 * interval until the workout stops.
	 */
	public class LapTimer extends CountDownTimer {

		public LapTimer(long duration, long interval) {
			super(duration, interval);
		}

		@Override
		public void onFinish() {
			if (appState.workoutStarted == true) {
				lapTimer.start();
				// The new View only satisfies btnSplit's parameter; btnSplit does not read it.
				btnSplit(new View(appState.appContext));
				AppUtils.playRingtone(appState.lapRingtone);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}

	/**
	 * autoLapTime is in seconds, so it is scaled to milliseconds; the one-second tick interval
	 * has no effect because onTick is empty.
	 */
	private void startAutoLap() {
		lapTimer = new LapTimer(appState.autoLapTime * 1000, 1000);
		lapTimer.start();

	}

	/**
	 * Callers check autoLapTime > 0 first; an auto lap set in the settings during a workout has
	 * no timer yet.
	 */
	private void cancelAutoLap() {
		if (lapTimer != null)
			lapTimer.cancel();
	}

	/**
	 * Reads the action names from appState, so appState has to be set before the receiver is
	 * registered, as onCreate does.
	 */
	private static IntentFilter buildActionFilter() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(appState.actionGpsConnected);
		intentFilter.addAction(appState.actionGpsDisconnected);
		intentFilter.addAction(appState.actionGpsNewLocation);
		return intentFilter;
	}

	/**
	 * Refreshes the notification for every action, then switches the GPS icon, label colour and
	 * blinking for connected or disconnected; any other action, such as a new location, changes
	 * only the notification.
	 */
	public void onGpsStateChanged(String gpsState) {
		showNotification("iMax ", appState.gpsStatusText);
		if (gpsState.equals(appState.actionGpsConnected)) {
			gpsIcon.setBackgroundResource(R.drawable.network_signal_ok);
			gpsStatusView.setText("GPS Fixed");
			gpsStatusView.setTextColor(Color.GREEN);
			gpsStatusView.setAnimation(null);
			gpsIcon.setMaxHeight(20);
			gpsIcon.setMaxHeight(20);

			Toast.makeText(appState.appContext, "GPS Signal Fixed !",
					Toast.LENGTH_SHORT).show();
		} else if (gpsState.equals(appState.actionGpsDisconnected)) {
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
	 * The text "remove" cancels the notification; any other text rebuilds the content view on the
	 * notification made by updateNotification and posts it under appState.notificationId, so that
	 * notification and manager have to exist first.
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(String title, String text) {
		if (text.equals("remove")) {
			notificationManager.cancel(appState.notificationId);
		} else {
			appState.getElapsedTime();

			int image = R.drawable.run_pictogram_n;
			if (appState.exercise.equals("Ride"))
				image = R.drawable.bike_pictogram_n;
			else if (appState.exercise.equals("Run"))
				image = R.drawable.run_pictogram_n;
			else if (appState.exercise.equals("Swim"))
				image = R.drawable.swim_pictogram_n;

			notification.contentView = new RemoteViews(getPackageName(),
					R.layout.notification);
			notification.contentView.setTextViewText(R.id.notiftitle, title);
			notification.contentView.setTextViewText(R.id.notiftext, text);
			notification.contentView.setChronometer(R.id.notechrono,
					appState.elapsedTime, null, appState.workoutStarted);
			notification.contentView.setImageViewResource(R.id.notifimage,
					image);

			notificationManager.notify(appState.notificationId, notification);
		}

	}

	/**
	 * First press while active stops both chronometers and records the time; second press shifts
	 * both bases forward by the paused span, so e.g. a 30 second pause moves each base 30000 ms
	 * later and the shown times skip the pause.
	 */
	public void btnPause(View view) {
		if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		Button btn = (Button) view;
		if (workoutActive) {

			if (!paused) {
				pauseStartTime=SystemClock.elapsedRealtime();
				chronoLap.stop();
				chronoWorkout.stop();
				paused = true;
			} else {
				paused = false;
				// shift both bases by the paused duration
				long pausedTime = SystemClock.elapsedRealtime()-pauseStartTime;
				chronoLap.setBase(chronoLap.getBase()+pausedTime);
				chronoWorkout.setBase(pausedTime+chronoWorkout.getBase());
				chronoLap.start();
				chronoWorkout.start();
			}
		}
	}

	/**
	 * Closes the current lap: computes lap time from the lap chronometer and workout time from the
	 * wall clock since start, prepends a row to splitsHtml, redraws the WebView, updates the
	 * notification, restarts the lap chronometer and saves the lap count and rows.
	 */
	public void btnSplit(View view) {
		if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);

		if (workoutActive) {

			lapNumber++;

			Toast.makeText(getBaseContext(),
					"LAP " + integerFormat.format(lapNumber), Toast.LENGTH_SHORT)
					.show();

			// Workout time comes from the wall clock, so unlike the chronometers it includes any
			// time spent paused.
			long millis = System.currentTimeMillis() - appState.startTimeMillis;
			long elapsedSeconds = (SystemClock.elapsedRealtime() - chronoLap
					.getBase()) / 1000;

			// Seconds are split into parts, e.g. 3725 gives hours 1, minutes 2 and seconds 5,
			// printed as "01:02:05" through integerFormat.
			long secondsLap = elapsedSeconds%60;
			long minutesLap = (elapsedSeconds/60) % 60;
			long hoursLap = (elapsedSeconds/3600) % 60;

			elapsedSeconds = millis / 1000;
			long secondsWorkout = elapsedSeconds%60;
			long minutesWorkout = (elapsedSeconds/60) % 60;
			long hoursWorkout = (elapsedSeconds/3600) % 60;

			String textlap = integerFormat.format(lapNumber);

			String textTimeLap = integerFormat.format(hoursLap) + ":"
					+ integerFormat.format(minutesLap) + ":"
					+ integerFormat.format(secondsLap);
			String textDistance = decimalFormat.format(AppGlobalVariables.totalDistance/1000);
			String textTimeWorkout = integerFormat.format(hoursWorkout) + ":"
					+ integerFormat.format(minutesWorkout) + ":"
					+ integerFormat.format(secondsWorkout);

			String rowColor = "";
			// Alternating styles: even lap numbers get cyan rows and odd ones gray, so
			// neighbouring rows differ.
			if (lapNumber % 2 == 0) {
				rowColor = "style=\"background:cyan;color:black;font-family:Helvetica;font-size:12px;\"";
			} else {
				rowColor = "style=\"background:gray;color:cyan;font-family:Helvetica;font-size:12px;\"";
			}
			// New rows go first, so the table shows the latest lap at the top.
			splitsHtml = (
					"<tr "+rowColor+">"+"<td valign=\"top\" nowrap=\"nowrap\">"+textlap+"</td><td valign=\"top\" nowrap=\"nowrap\">"
					+ textTimeLap+ "</td><td valign=\"top\" nowrap=\"nowrap\">"+textDistance+"</td><td valign=\"top\" nowrap=\"nowrap\">"+ textTimeWorkout +"</td></tr>")
					+ splitsHtml ;

			// update webview
			String tableHtml = "<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\"><tbody>"+appState.lapTableHeader+splitsHtml+"</tbody></table>";
			String strWebView = "<html><body style=\"color:black;font-family:Helvetica;font-size:12px;\"'background-color:transparent' >"
					+ "<p align=\"justify\">"
					+ tableHtml
					+ "</p></body></html>";

			webViewSplits.loadDataWithBaseURL(null, strWebView, "text/html",
					"base64", null);
			lapView.setText("Lap " + String.valueOf(lapNumber + 1));
			Log.d("URL ", strWebView);
			showNotification("iMax", "LAP: " + textlap 
					+ " TIME: " + textTimeLap);
			// While paused the lap chronometer stays stopped with its old base; resuming then
			// shifts that base as for the workout chronometer.
			if (!paused) {
				chronoLap.stop();
				chronoLap.setBase(SystemClock.elapsedRealtime());
				chronoLap.start();
			}

			// Saved so restoreWorkout can rebuild the table and lap counter after recreation.
			preferencesEditor.putInt("iSplit", lapNumber);
			preferencesEditor.putString("SplitsWebView", splitsHtml);
			preferencesEditor.commit();
			AppUtils.speak("Lap "+String.valueOf(lapNumber)+" finished");
		}
	}

	/**
	 * Stamps a start time, reloads the preferences, clears the lap table and counters, then starts
	 * at once when GPS is available or asks first; answering No leaves the workout unstarted.
	 */
	public void btnStart(View view) {
		currentView = view;
		if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
		// The same start time is copied into the a class fields and into appState; startWorkout
		// later stamps appState again.
		net.simonvt.numberpicker.WorkoutSettings.startCalendar = Calendar.getInstance();
		net.simonvt.numberpicker.WorkoutSettings.startTimeMillis = net.simonvt.numberpicker.WorkoutSettings.startCalendar.getTimeInMillis();
		net.simonvt.numberpicker.WorkoutSettings.startDate = net.simonvt.numberpicker.WorkoutSettings.startCalendar.getTime();
		appState.startCalendar = net.simonvt.numberpicker.WorkoutSettings.startCalendar;
		appState.startTimeMillis = net.simonvt.numberpicker.WorkoutSettings.startTimeMillis;
		appState.startDate = net.simonvt.numberpicker.WorkoutSettings.startDate;

		loadPreferences();
		splitsHtml = "";
		webViewSplits.loadDataWithBaseURL(null, splitsHtml, "text/html", "base64", null);

		lapNumber = 0;
		splitIndex = 0;

		if (gpsAvailable) {
			startWorkout();
		} else {

			AlertDialog alertDialog = new AlertDialog.Builder(
					currentView.getContext()).create();

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("GPS not available");
			alertDialog.setMessage("Do you want continue ?");

			alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startWorkout();
				}
			});
			alertDialog.setButton2("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertDialog.show();

		}

	}

	/**
	 * A plain tap only shows a hint; stopping needs the long press or five-second hold handled in
	 * onCreate.
	 */
	public void btnStop(View view) {

		Toast.makeText(appState.appContext,
				"press and hold to stop workout",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks before stopping; on Yes it swaps the button layouts and clears the started flag in both
	 * preference files, and if a workout is active it closes the last lap, stops the chronometers,
	 * opens the details dialog that leads to finishWorkout, cancels auto lap and ends the periodic
	 * save.
	 */
	public void btnStopNew(View view) {
		if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
	
		currentView = view;

		AlertDialog alertDialog = new AlertDialog.Builder(currentView.getContext()).create();

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle("Stop Workout");
		alertDialog.setMessage("Do you want to stop this workout ?");

		alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				addStopPauseLayout.setVisibility(View.GONE);
				playLayout.setVisibility(View.VISIBLE);

				appState.workoutStarted = false;
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(appState.appContext);
				SharedPreferences.Editor mSharedPreferencesEditor = sharedPreferences
						.edit();
				mSharedPreferencesEditor.putBoolean("isstarted", appState.workoutStarted);
				mSharedPreferencesEditor.commit();

				SharedPreferences sharedpreferences = appState.appContext
						.getSharedPreferences("SharedPreferences",
								Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putBoolean("isstarted", appState.workoutStarted).commit();

				if (workoutActive) {

					// btnSplit must run while workoutActive is still true, otherwise it would
					// ignore the call and the last lap would be lost.
					btnSplit(view);
					chronoWorkout.stop();
					chronoLap.stop();
					workoutActive = false;
					paused = false;
					showWorkoutDetails();
					if (appState.autoLapTime > 0)
						cancelAutoLap();
					stopPeriodicSave();

				}
			}

		});
		alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialog.show();

	}

	/**
	 * Leaving during a started workout needs confirmation; Yes marks the workout finished and not
	 * started in preferences so it will not be resumed, then closes the activity.
	 */
	public void confirmExit() {

		if (appState.workoutStarted) // ask before discarding an active workout
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			// Setting Dialog Title
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("Close Application");
			alertDialog.setMessage("Discard active workout ?");

			// Setting Positive "Yes" Button
			alertDialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							appState.workoutStarted = false;

							preferencesEditor.putBoolean("workout_finished",
									true);
							preferencesEditor.putBoolean("isstarted", false);
							preferencesEditor.commit();
							finish();
						}
					});

			// Setting Negative "NO" Button
			alertDialog.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			// Showing Alert Message
			alertDialog.show();

		} else
			finish(); // else just quit
	}

	/**
	 * Reads all settings from default shared preferences: each time setting is parsed into whole
	 * minutes and seconds, with a flag that is true when minutes times 60 plus seconds is above
	 * zero; it also picks the layout by theme and sets the exercise, distance and "Indoor" label.
	 * Integer.parseInt needs every stored value to be a whole number.
	 */
	public void loadPreferences() {
		appState = AppGlobalVariables.getInstance();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		AppGlobalVariables.workoutStarted = preferences.getBoolean(
				"isstarted", false);
		saveToCalendar = preferences.getBoolean("save_to_calendar", true);
		stopAfterCooldown = preferences.getBoolean("stop_after_cooldown", true);

		net.simonvt.numberpicker.WorkoutSettings.minutes.put("AutoLapTime", Integer.parseInt(preferences.getString(
				"prefAutoMin", "0")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("AutoLapTime", Integer.parseInt(preferences.getString(
				"prefAutoSec", "0")));

		int autoLapSeconds = net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime");
		// Total auto lap interval in seconds, later used by startAutoLap and checked before
		// cancelAutoLap.
		appState.autoLapTime = (net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime") * 60) + autoLapSeconds;

		int autoLapTimeSeconds = net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime");
		if ((net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime") * 60) + autoLapTimeSeconds > 0)
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("AutoLapTime", true);
		else
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("AutoLapTime", false);

		net.simonvt.numberpicker.WorkoutSettings.minutes.put("LapTime", Integer
				.parseInt(preferences.getString("prefMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("LapTime", Integer
				.parseInt(preferences.getString("prefSec", "0")));

		int lapTimeSeconds = net.simonvt.numberpicker.WorkoutSettings.seconds.get("LapTime");
		if ((net.simonvt.numberpicker.WorkoutSettings.minutes.get("LapTime") * 60) + lapTimeSeconds > 0)
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("LapTime", true);
		else
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("LapTime", false);

		net.simonvt.numberpicker.WorkoutSettings.minutes.put("Laps", Integer.parseInt(preferences.getString("prefLaps",
				"1")));
		// Zero laps sets the flag to true and the count to 1, so at least one lap is always
		// configured.
		if (net.simonvt.numberpicker.WorkoutSettings.minutes.get("Laps") * 60 == 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Laps", true);
			net.simonvt.numberpicker.WorkoutSettings.minutes.put("Laps", 1);
		}

		net.simonvt.numberpicker.WorkoutSettings.minutes.put("Int", Integer.parseInt(preferences.getString(
				"prefIntMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("Int", Integer.parseInt(preferences.getString(
				"prefIntSec", "0")));

		int intTimeSeconds = net.simonvt.numberpicker.WorkoutSettings.seconds.get("Int");
		if ((net.simonvt.numberpicker.WorkoutSettings.minutes.get("Int") * 60) + intTimeSeconds > 0)
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Int", true);
		else
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Int", false);

		net.simonvt.numberpicker.WorkoutSettings.minutes.put("WarmUp", Integer.parseInt(preferences.getString(
				"WarmUpMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("WarmUp", Integer.parseInt(preferences.getString(
				"WarmUpSec", "0")));

		int warmUpTimeSeconds = net.simonvt.numberpicker.WorkoutSettings.seconds.get("WarmUp");
		if ((net.simonvt.numberpicker.WorkoutSettings.minutes.get("WarmUp") * 60) + warmUpTimeSeconds > 0)
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("WarmUp", true);
		else
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("WarmUp", false);

		net.simonvt.numberpicker.WorkoutSettings.minutes.put("CoolDown", Integer
				.parseInt(preferences.getString("CoolDownMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("CoolDown", Integer
				.parseInt(preferences.getString("CoolDownSec", "0")));

		int coolDownTimeSeconds = net.simonvt.numberpicker.WorkoutSettings.seconds.get("CoolDown");
		if ((net.simonvt.numberpicker.WorkoutSettings.minutes.get("CoolDown") * 60) + coolDownTimeSeconds > 0)
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("CoolDown", true);
		else
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("CoolDown", false);

		warmUpMinutes = Integer.parseInt(preferences.getString("WarmUpMin",
				"1"));
		defaultWarmUpMinutes = warmUpMinutes;
		warmUpSeconds = Integer.parseInt(preferences.getString("WarmUpSec",
				"0"));
		defaultWarmUpSeconds = warmUpSeconds;

		coolDownMinutes = Integer.parseInt(preferences.getString(
				"CoolDownMin", "1"));
		defaultCoolDownMinutes = coolDownMinutes;
		coolDownSeconds = Integer.parseInt(preferences.getString("CoolDownSec",
				"0"));
		defaultCoolDownSeconds = coolDownSeconds;

		lapMinutes = Integer.parseInt(preferences.getString("prefMin", "1"));
		defaultLapMinutes = lapMinutes;
		lapSeconds = Integer.parseInt(preferences.getString("prefSec", "0"));
		defaultLapSeconds = lapSeconds;

		intervalMinutes = Integer.parseInt(preferences.getString("prefIntMin",
				"1"));
		intervalSeconds = Integer.parseInt(preferences.getString("prefIntSec",
				"0"));
		laps = Integer.parseInt(preferences.getString("prefLaps", "1"));
		defaultLaps = laps;

		// The theme chooses the layout that onCreate passes to setContentView, so this method has
		// to run before it.
		String theme = preferences.getString("prefTheme", "Red/White");
		if (theme.equals("Red/White"))
			AppGlobalVariables.layoutId = R.layout.chrono;
		else
			AppGlobalVariables.layoutId = R.layout.chrono_black;

		net.simonvt.numberpicker.WorkoutSettings.exercise = preferences.getString("prefExercise",
				"Run");
		appState.exercise = net.simonvt.numberpicker.WorkoutSettings.exercise;
		net.simonvt.numberpicker.WorkoutSettings.distancePreference = preferences.getString("prefDistance", "0");
		appState.distancePreference = net.simonvt.numberpicker.WorkoutSettings.distancePreference;

		// Label starts as "Indoor" plus the exercise; showWorkoutDetails changes it to "Outdoor"
		// when track points exist.
		net.simonvt.numberpicker.WorkoutSettings.exerciseLabel="Indoor "+net.simonvt.numberpicker.WorkoutSettings.exercise;
		appState.exerciseLabel = net.simonvt.numberpicker.WorkoutSettings.exerciseLabel;
		elapsedMinutes = warmUpMinutes;
		elapsedSeconds = warmUpSeconds;
	}

	/**
	 * Request code 1 comes from both settings screens and reloads the preferences, 3 from the
	 * workout type screen and refreshes the label and menu icon, and 4 starts a new instance of
	 * this activity; other codes do nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1: {
			Tempo.this.loadPreferences();
			break;
		}
		case 3: {

			appState.exerciseLabel = "Indoor " + appState.exercise;
			Tempo.workoutTypeView.setText(appState.exerciseLabel);
			// Uses the menu stored by onPrepareOptionsMenu, so the menu must have been prepared
			// before this result arrives.
			MenuItem item2 = mOptionsMenu.findItem(R.id.setworkout);
			int image = R.drawable.workout_pictogram;
			if (appState.exercise.equals("Ride"))
				image = R.drawable.bike_pictogram_black;
			else if (appState.exercise.equals("Run"))
				image = R.drawable.run_pictogram_black;
			else if (appState.exercise.equals("Swim"))
				image = R.drawable.swim_pictogram_black;
			else if (appState.exercise.equals("Walk"))
				image = R.drawable.walk_pictogram;
			item2.setIcon(this.getResources().getDrawable(image));
			break;

		}
		case 4: {
			Intent intent = new Intent(this, Tempo.class);
			startActivity(intent);
			break;

		}

		}
	}

	/**
	 * While a workout is started the home screen is brought forward instead of finishing, so the
	 * activity and the workout keep running.
	 */
	@Override
	public void onBackPressed() {

		if (appState.workoutStarted) {
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		}

		else {
			finish();
		}

	}

	/**
	 * Order matters here: appState is set before the GPS receiver is registered, loadPreferences
	 * runs before setContentView picks the layout, and updateNotification builds the notification
	 * before anything calls showNotification. A fresh start and a recreation with a saved bundle
	 * both let the first onResume restore a workout saved as started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appState = AppGlobalVariables.getInstance();
		AppGlobalVariables.lastExtras = savedInstanceState;
		AppGlobalVariables.activityClass = Tempo.class;
		// The first activity to run becomes the context shared through appState and is used for
		// toasts and preferences elsewhere.
		if (AppGlobalVariables.appContext == null)
			AppGlobalVariables.appContext = this;

		AppGlobalVariables.lastIntent = getIntent();
		registerReceiver(actionReceiver, buildActionFilter());
		loadPreferences();
		setContentView(AppGlobalVariables.layoutId);
		squareFont = Typeface.createFromAsset(getAssets(),
				"fonts/square_sans_serif.ttf");
		digitalFont = Typeface
				.createFromAsset(getAssets(), "fonts/digital-7.ttf");

		// force the overflow menu even on devices with a menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {

		}

		if (savedInstanceState == null) {

			inflater = getLayoutInflater();
			splashView = inflater.inflate(R.layout.splash_chrono,
					(ViewGroup) findViewById(R.id.splash_chrono));

			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(splashView);
			toast.show();
			Toast.makeText(this, "oncreate is null", Toast.LENGTH_LONG).show();

			Log.d("inicio", "oncreate is null ");

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(
							R.color.list_background_pressed)));
			freshStart = true;
		} else {
			Toast.makeText(this, "oncreate not null", Toast.LENGTH_LONG).show();
			Log.d("inicio", "oncreate not null ");
			freshStart = true;
		}

		// Tapping the notification reopens the activity with the intent it was started with.
		contentIntent = android.app.PendingIntent.getActivity(
				appState.appContext, 0, appState.lastIntent, 0);
		updateNotification("iMax", "iMax Trainer App");

		serviceIntent = new Intent(this, MyService.class);
		serviceIntent.setFlags(1);
		// The service gets a Messenger for the static handler, so its messages update the
		// statistics views.
		serviceIntent.putExtra("MESSENGER", new Messenger(messageHandler));
		startService(serviceIntent);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.list_background_pressed)));

		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						// Set when any sample finishes loading.
						soundLoaded = true;
					}
				});

		startSoundId = soundPool.load(this, R.raw.sound1, 1);
		splitSoundId = soundPool.load(this, R.raw.sound2, 1);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Music stream volume as a fraction of its maximum, e.g. 7 of 15 gives about 0.47.
		volumeLevel = actualVolume / maxVolume;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.PARTIAL_WAKE_LOCK, "TAG");
		wakeLock.acquire();

		mediaReceiver = new MediaButtonReceiver();

		// Registered for volume change and media button actions; every matching broadcast can
		// close a lap through MediaButtonReceiver.
		registerReceiver(mediaReceiver, intentFilter);
		// Screen flags keep the display on and let the activity show over the lock screen during a
		// workout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();
		gpsAvailable = false;
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		distanceView = (TextView) findViewById(R.id.Distance);
		resumeView = (TextView) findViewById(R.id.resume);
		speedAvgView = (TextView) findViewById(R.id.speedavg);
		paceView = (TextView) findViewById(R.id.pace);
		paceAvgView = (TextView) findViewById(R.id.paceavg);
		activeTimeView = (TextView) findViewById(R.id.activetime);
		workoutTypeView = (TextView) findViewById(R.id.workout_type);
		playLayout = (LinearLayout) findViewById(R.id.ln_play);
		webViewSplits = (WebView) findViewById(R.id.SplitsWebView);
		webViewSplits.setBackgroundColor(Color.TRANSPARENT);
		addStopPauseLayout = (LinearLayout) findViewById(R.id.ln_add_stop_pause);
		gpsStatusView = (TextView) findViewById(R.id.gpssignal);
		gpsStatusView.setText("GPS Search");
		blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
		blinkAnimation.setDuration(500);
		blinkAnimation.setStartOffset(20);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		gpsStatusView.startAnimation(blinkAnimation);
		// Two-digit minimum gives the zero-padded times used in lap rows and the toast.
		integerFormat.setMinimumIntegerDigits(2);
		preciseFormat.setMinimumFractionDigits(3);
		lapView = (TextView) findViewById(R.id.exercise);
		btnStart = (Button) findViewById(R.id.btnstart);
		btnStop = (Button) findViewById(R.id.btnstop);
		btnSplit = (Button) findViewById(R.id.btnsplit);
		btnStop.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				btnStopNew(view);
				return true;
			}

		});

		// Returning false leaves the event to the button itself, so the long-click listener still
		// fires; a release more than five seconds after touch-down also opens the stop dialog.
		btnStop.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					touchDownTime = System.currentTimeMillis();
				}
				else
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					long fiveSecs = 1000L * 5;
					if (System.currentTimeMillis() - touchDownTime > fiveSecs)
					{
						btnStopNew(v);
					}
				}

				return false;
			}
		});
		btnPause = (Button) findViewById(R.id.btnpause);
		chronoWorkout = (Chronometer) findViewById(R.id.chronometer1);
		chronoLap = (Chronometer) findViewById(R.id.chronometer2);
		gpsIcon = (ImageView) findViewById(R.id.idgps);

		pauseStartTime = 0;
		workoutTypeView.setText(appState.exerciseLabel);
		distanceView.setText("0");
		resumeView.setText("0");
		speedAvgView.setText("0");
		lapView.setText("Lap Time");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chrono, menu);
		return true;
	}

	/**
	 * Removes the notification, unregisters receivers and releases the wake lock and the
	 * tone generator; the service is
	 * stopped only when no workout is started, otherwise it keeps running and only the auto lap
	 * timer is cancelled.
	 */
	@Override
	public void onDestroy() {

		showNotification("iMax", "remove");
		audioManager.unregisterMediaButtonEventReceiver(remote);

		unregisterReceiver(mediaReceiver);
		wakeLock.release();
		if (toneGenerator != null) toneGenerator.release();
		if (appState.workoutStarted == false)
		{
			stopService(serviceIntent);
		} else {

			if (appState.autoLapTime > 0)
				cancelAutoLap();
		}

		super.onDestroy();

		unregisterReceiver(actionReceiver);
	}

	/**
	 * Speed and pace panels toggle so only one is visible; the settings screens return with
	 * request code 1, the chooser with 2 and the workout type screen with 3, matching
	 * onActivityResult.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.ShowSpeedPace:

			LinearLayout lspeed = (LinearLayout) findViewById(R.id.lspeed);
			LinearLayout lpace = (LinearLayout) findViewById(R.id.lpace);

			if(lspeed.getVisibility() == View.VISIBLE)
			{
				lspeed.setVisibility(View.GONE);
				lpace.setVisibility(View.VISIBLE);
			}
			else
			{
				lspeed.setVisibility(View.VISIBLE);
				lpace.setVisibility(View.GONE);
			}
			return (true);

		case R.id.menu_settings1:
			Intent i = new Intent(this, UserSettingActivityOri.class);
			startActivityForResult(i, 1);
			return (true);
		case R.id.menu_settings3:
			Intent i3 = new Intent(this, SetHiit.class);
			startActivityForResult(i3, 1);
			return (true);
		case R.id.menu_settings2:
			WorkoutHtmlViewer.showWorkout(R.raw.about);

			return (true);
		case R.id.menu_settings5:
			Intent i5 = new Intent(this, WorkoutChooser.class);
			startActivityForResult(i5, 2);
			return (true);
		case R.id.setworkout:
			Intent i2 = new Intent(this, SetWorkoutTypeNew.class);
			startActivityForResult(i2, 3);
			return (true);

		case android.R.id.home:
			confirmExit();
			break;
		}
		return (true);
	}

	/**
	 * Clearing freshStart means later onResume calls only refresh the notification and do not
	 * reload or restore.
	 */
	@Override
	public void onPause() {
		super.onPause();

		freshStart = false;
		if (isFinishing()) {
			showNotification("iMax", "onPause finishing");
		} else {
			if (appState.workoutStarted)
				showNotification("iMax", appState.exercise + " Workout active");
			else
				showNotification("iMax", appState.exercise + " Workout stoped");
		}
	}

	/**
	 * Sets the workout-type icon from the exercise, defaulting to the generic pictogram, and keeps
	 * the menu for onActivityResult.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.setworkout);
		int image = R.drawable.workout_pictogram;
		if (appState.exercise.equals("Ride"))
			image = R.drawable.bike_pictogram_black;
		else if (appState.exercise.equals("Run"))
			image = R.drawable.run_pictogram_black;
		else if (appState.exercise.equals("Swim"))
			image = R.drawable.swim_pictogram_black;
		else if (appState.exercise.equals("Walk"))
			image = R.drawable.walk_pictogram;
		item.setIcon(this.getResources().getDrawable(image));
		mOptionsMenu = menu;
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRestart() {
		showNotification("iMax", "onRestart");
		super.onRestart();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
		showNotification("iMax", "onRestore");
		Log.d("Restore", "restoring state");
		Log.d("username", appState.username);
		Log.d("Provider", String.valueOf(locationProvider));

	}

	/**
	 * Only the first resume after onCreate reloads preferences and restores a started
	 * workout; afterwards it refreshes the notification, and in both cases the last known GPS
	 * state is replayed so the icon matches it.
	 */
	@Override
	public void onResume() {
		super.onResume();

		appState.debugMode = false;
		if (freshStart) {
			loadPreferences();
			if (appState.workoutStarted == true)
				restoreWorkout();
		} else {
			showNotification("iMax " + appState.exercise + " Time:",
					"Distance: " + appState.getFormattedDistance() + " Km");
		}

		if (appState.gpsFixed == true)
			onGpsStateChanged(appState.actionGpsConnected);
		else
			onGpsStateChanged(appState.actionGpsDisconnected);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		if (appState.workoutStarted)
			Log.d("saving state", "app started");

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// debugMode is false while resumed and true once stopped.
		appState.debugMode = true;
		if (appState.workoutStarted)
			showNotification("iMax", appState.exercise + " Workout active");
		else
			showNotification("iMax", appState.exercise + " Workout stoped");
	}

	/**
	 * Created with the activity, so the tasks posted to it run on the thread that builds the
	 * activity.
	 */
	Handler uiHandler = new Handler();

	// saves progress every minute while a workout runs
	private Runnable periodicSaveTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (appState.workoutStarted)
					saveProgress();
			}

			finally {
				uiHandler.postDelayed(periodicSaveTask, 60000);
			}
		}
	};

	// closes a lap every auto lap interval while a workout runs
	private Runnable autoSplitTask = new Runnable() {
		@Override
		public void run() {
			try {
				long seconds = (SystemClock.elapsedRealtime() - chronoWorkout.getBase()) / 1000;
				if (appState.workoutStarted && seconds > 1) {
					AppUtils.playRingtone(appState.lapRingtone);
					btnSplit(new View(appState.appContext));
				}
			}

			finally {
				uiHandler.postDelayed(autoSplitTask, appState.autoLapTime * 1000);
			}
		}
	};

	/**
	 * arg1 from the service selects the action: above 1 refreshes the statistics, 1 reports the
	 * first location, 0 reports that the trainer is active, and negative values are ignored.
	 */
	public static class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			int pointCount = message.arg1;

			if (pointCount > 1) {
				refreshStats(pointCount);
			} else if (pointCount == 1) {
				Toast.makeText(appState.appContext,
						"service got first location", Toast.LENGTH_SHORT).show();

			} else if (pointCount == 0) {
				Toast.makeText(appState.appContext, "trainer active", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Any received broadcast, volume change or media button, closes a lap, but at most one every
	 * five seconds; lastMediaTime belongs to this receiver instance and starts at 0, so the first
	 * broadcast after boot always passes.
	 */
	public class MediaButtonReceiver extends BroadcastReceiver {

		long lastMediaTime = 0;

		@Override
		public void onReceive(Context context, Intent intentMedia) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intentMedia.getAction())) {
				KeyEvent event = intentMedia
						.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// A volume-down key is only logged; it does not change whether the lap is closed
				// below.
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
					Log.d("Key", "Down");
				}
			}

			// at most one split every 5 seconds
			long currentTime = SystemClock.elapsedRealtime();
			long mstime = currentTime - lastMediaTime;
			if (mstime > 5000) {
				lastMediaTime = currentTime;
				btnSplit(currentView);

				Log.d("Media Control : ", intentMedia.getAction());
			}
		}
	}

	/**
	 * Opens the workout type screen with request code 3, the same path as the setworkout menu
	 * item.
	 */
	public void set_workout_type(View view) {
		Intent i2 = new Intent(this, SetWorkoutTypeNew.class);
		startActivityForResult(i2, 3);
	}

}
