/*
 * Drives Tempo with the WorkoutRun helpers: open builds the activity, sendFix delivers GPS
 * locations, and idleSeconds advances the main looper's clock so the lap timer runs. setUp sets
 * the auto lap to 0:30, sets the storage folder, and starts fixTime at the wall clock. Each test
 * opens Tempo, starts a workout through the start button and its dialog, and feeds locations,
 * timer ticks, media broadcasts or menu clicks. Stopping takes a long press on stop, then Yes,
 * then Ok. Assertions read AppGlobalVariables, the iSplit preference, the saved files and the
 * database.
 */
package com.lanmelix.imaxintervaltrainer;

import static com.lanmelix.imaxintervaltrainer.WorkoutRun.idleSeconds;
import static com.lanmelix.imaxintervaltrainer.WorkoutRun.open;
import static com.lanmelix.imaxintervaltrainer.WorkoutRun.sendFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Runs tempo workouts through Tempo and MyService as the app joins them, with a 30 s auto lap
 * set, the lap timer driven by the main looper's clock.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class TempoTest {

	// 0.001 degrees of latitude, about 111 m
	static final double LAT = -23.55, LNG = -46.63, STEP = 0.001;

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Timestamp of the last location sent, in ms; fix() moves it forward.
	 */
	private long fixTime;

	@Before
	public void setUp() {
		app = WorkoutRun.locationAllowed();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The auto lap is stored as minute and second strings; 0 and 30 give the 30 s lap the
		// timer tests rely on.
		WorkoutRun.settings(app).putString("prefAutoMin", "0").putString("prefAutoSec", "30").commit();
		// the storage folder, as initialize finds it on a phone (statics outlive a test's process)
		AppGlobalVariables.externalFilesDir = app.getExternalFilesDir(null);
		// The first location time is the wall clock; each later one adds its gap, e.g. 20 s adds
		// 20000 ms.
		fixTime = System.currentTimeMillis();
	}

	/** Opens Tempo and runs the location service it starts, as the system would. */
	private static ActivityController<Tempo> openTempo() {
		return open(Tempo.class, Duration.ZERO);
	}

	private static void clickLatestDialog() {
		WorkoutRun.clickLatestDialog(AlertDialog.BUTTON_POSITIVE, Duration.ZERO);
	}

	/** Start, then Yes in the "GPS not available" dialog. */
	private static void start(Tempo tempo) {
		tempo.findViewById(R.id.btnstart).performClick();
		clickLatestDialog();
	}

	/** A precise fix on the gps provider, the given seconds after the last one. */
	private Location fix(double lat, long seconds) {
		fixTime += seconds * 1000;
		// The elapsed-realtime value is the same time in nanoseconds: ms times 1,000,000.
		return sendFix(lat, LNG, fixTime, fixTime * 1000000L, Duration.ZERO);
	}

	private static String text(Tempo tempo, int id) {
		return ((TextView) tempo.findViewById(id)).getText().toString();
	}

	private static String read(File file) throws Exception {
		// Reads the whole file with the platform default charset.
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void tempoWorkoutLapsOnTheTimerAndIsSavedAndShown() throws Exception {
		Tempo tempo = openTempo().get();
		start(tempo);
		// The workout's start time is the base name of every file it saves.
		long start = AppGlobalVariables.startTimeMillis;
		// Six locations, 20 s apart, each 0.001 degrees further north.
		for (int i = 0; i < 6; i++) {
			fix(LAT + i * STEP, 20);
		}
		assertEquals(6, AppGlobalVariables.trackPoints.size());
		// The distance label is total metres over 1000, with two decimals.
		assertEquals(String.format(Locale.getDefault(), "%.2f", AppGlobalVariables.totalDistance / 1000), text(tempo, R.id.Distance));

		idleSeconds(31);                           // the lap timer closes lap 1 at 30 s
		assertEquals("Lap 2", text(tempo, R.id.exercise));
		idleSeconds(5);
		// Stop reacts to a long press.
		tempo.findViewById(R.id.btnstop).performLongClick();
		clickLatestDialog();                       // Yes: lap 2 closes, the details dialog opens
		clickLatestDialog();                       // Ok
		idleSeconds(60);                           // no lap after the stop
		// Two laps closed: one by the timer, one by the stop.
		assertEquals(2, prefs.getInt("iSplit", -1));

		File dir = app.getExternalFilesDir(null);
		// Seven lines: one per location plus one more.
		assertEquals(7, Files.readAllLines(new File(dir, start + ".csv").toPath()).size());
		// Splitting on "<trkpt" gives one more piece than there are track points.
		assertEquals(6, read(new File(dir, start + ".gpx")).split("<trkpt").length - 1);
		String summary = read(new File(dir, start + ".txt"));
		// Summary field 1 is the exercise and field 4 the start millis.
		assertEquals("Run", summary.split(",")[1]);
		assertEquals(String.valueOf(start), summary.split(",")[4]);
		String html = read(new File(dir, start + ".html"));
		assertTrue(html, html.contains(">01</td><td valign=\"top\" nowrap=\"nowrap\">00:00:30</td>"));
		// Lap 2 lasts 6 s: 1 s left over after the 31 s idle, plus the 5 s before the stop.
		assertTrue(html, html.contains(">02</td><td valign=\"top\" nowrap=\"nowrap\">00:00:06</td>"));
		// The .url file begins with the first location's coordinates.
		assertTrue(read(new File(dir, start + ".url")).startsWith(LAT + "," + LNG + ";"));
		assertTrue(read(new File(app.getFilesDir(), "workout.csv")).contains(summary));
		assertEquals("0", AppGlobalVariables.getInstance().database.getIndoor(String.valueOf(start)));

		Intent shown;
		// Skips any other started activities until the one aimed at ViewMap; its data is the file
		// Uri of the base name without an extension.
		do {
			shown = shadowOf(tempo).getNextStartedActivity();
		} while (!ViewMap.class.getName().equals(shown.getComponent().getClassName()));
		assertEquals(Uri.fromFile(new File(dir, String.valueOf(start))), shown.getData());
	}

	@Test
	public void labelsFollowTheFixesAndShowSpeedPaceSwapsThem() {
		Tempo tempo = openTempo().get();
		start(tempo);
		Location a = fix(LAT, 0);
		Location b = fix(LAT + STEP, 36);
		// Speed in km/h: metres over 36 s gives m/s, and times 3.6 gives km/h. About 111 m gives
		// about 11.1 km/h.
		double kmh = b.distanceTo(a) / 36 * 3.6;
		// Pace keeps whole minutes and turns the fraction into seconds/100. 60/11.1 ≈ 5.405 gives
		// 5 + 0.405 × 0.6 ≈ 5.24.
		double minutes = 60 / kmh;                 // pace is shown as minutes.seconds
		assertEquals(String.format(Locale.getDefault(), "%.2f", kmh), text(tempo, R.id.resume));
		assertEquals(String.format(Locale.getDefault(), "%.2f", (int) minutes + minutes % 1 * 0.6), text(tempo, R.id.pace));
		// Active time is the 36 s between the two locations.
		assertEquals("00:00:36", text(tempo, R.id.activetime));

		View speed = tempo.findViewById(R.id.lspeed), pace = tempo.findViewById(R.id.lpace);
		assertEquals(View.VISIBLE, speed.getVisibility());
		assertEquals(View.GONE, pace.getVisibility());
		// Each click of the menu item swaps which label is visible.
		shadowOf(tempo).clickMenuItem(R.id.ShowSpeedPace);
		assertEquals(View.GONE, speed.getVisibility());
		assertEquals(View.VISIBLE, pace.getVisibility());
		shadowOf(tempo).clickMenuItem(R.id.ShowSpeedPace);
		assertEquals(View.VISIBLE, speed.getVisibility());
	}

	@Test
	public void mediaButtonsCloseAtMostOneLapEveryFiveSeconds() {
		Tempo tempo = openTempo().get();
		idleSeconds(10);                           // the phone has been up a while
		start(tempo);
		// A volume change broadcast closes a lap, as a media button press does.
		Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
		app.sendBroadcast(volume);
		idleSeconds(2);
		app.sendBroadcast(volume);
		idleSeconds(0);
		// The second broadcast, 2 s after the first, closes no lap.
		assertEquals(1, prefs.getInt("iSplit", -1));
		idleSeconds(4);
		app.sendBroadcast(volume);
		idleSeconds(0);
		// After 4 s more, 6 s since the first lap, the broadcast closes lap 2.
		assertEquals(2, prefs.getInt("iSplit", -1));
		assertEquals("Lap 3", text(tempo, R.id.exercise));
	}

	@Test
	public void aRunningTempoWorkoutIsRestoredAndKeepsLapping() {
		ActivityController<Tempo> first = openTempo();
		start(first.get());
		idleSeconds(31);                           // lap 1 on the timer
		// The first screen is torn down while the workout still runs.
		first.pause().stop().destroy();

		Tempo tempo = Robolectric.buildActivity(Tempo.class).setup().get();
		// Runs the work the new screen posts while restoring.
		idleSeconds(0);
		// The stop and pause controls are back, so the new screen sees a running workout.
		assertEquals(View.VISIBLE, tempo.findViewById(R.id.ln_add_stop_pause).getVisibility());
		assertEquals("Lap 2", text(tempo, R.id.exercise));
		idleSeconds(30);                           // the restored lap timer closes lap 2
		assertEquals("Lap 3", text(tempo, R.id.exercise));
		assertEquals(2, prefs.getInt("iSplit", -1));
	}

	/** Long press on stop, Yes, then Ok in the workout details dialog, typing the distance. */
	private static void stop(Tempo tempo, String typedDistance) {
		tempo.findViewById(R.id.btnstop).performLongClick();
		clickLatestDialog();
		// Types the distance into the details dialog before Ok.
		WorkoutRun.typeDistance(typedDistance);
		clickLatestDialog();
	}

	@Test
	public void aClearedDistanceFieldStillSavesTheWorkout() {
		Tempo tempo = openTempo().get();
		start(tempo);
		// One location so the workout has a track to save.
		fix(LAT, 0);
		long start = AppGlobalVariables.startTimeMillis;
		stop(tempo, "");
		assertTrue(AppGlobalVariables.getInstance().database.getStartTimes().contains(String.valueOf(start)));
	}

	@Test
	public void eachSavedWorkoutIsALineOfTheWorkoutFile() throws Exception {
		Tempo tempo = openTempo().get();
		// Two workouts in a row on the same screen, each with one location and a typed distance of
		// "0".
		for (int w = 0; w < 2; w++) {
			start(tempo);
			fix(LAT, 0);
			stop(tempo, "0");
		}
		List<String> saved = Files.readAllLines(new File(app.getFilesDir(), "workout.csv").toPath());
		assertEquals(2, saved.size());
		// The second line belongs to the later workout, whose start time is still in
		// startTimeMillis.
		assertEquals(String.valueOf(AppGlobalVariables.startTimeMillis), saved.get(1).split(",")[4]);
	}

	@Test
	public void aRotatedTempoGoesOnWithTheRunningWorkout() {
		ActivityController<Tempo> controller = openTempo();
		start(controller.get());
		// recreate() rebuilds the activity as a rotation would.
		Tempo tempo = controller.recreate().get();
		idleSeconds(0);
		// The split button on the new instance still closes a lap, giving "Lap 2".
		tempo.findViewById(R.id.btnsplit).performClick();
		assertEquals("Lap 2", text(tempo, R.id.exercise));
	}

	@Test
	public void anAutoLapSetDuringTheWorkoutLetsItStop() {
		// The workout starts with the auto lap off (0:00).
		prefs.edit().putString("prefAutoSec", "0").commit();
		Tempo tempo = openTempo().get();
		start(tempo);
		prefs.edit().putString("prefAutoSec", "30").commit();
		shadowOf(tempo).clickMenuItem(R.id.menu_settings1);
		// Returns RESULT_OK from settings so Tempo takes the new 30 s auto lap while running.
		shadowOf(tempo).receiveResult(shadowOf(tempo).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
		tempo.findViewById(R.id.btnstop).performLongClick();
		clickLatestDialog();
		// Stop still reaches the details dialog after the mid-workout change.
		assertEquals("Workout Details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void theWakeLockIsReleasedWhenTempoIsDestroyed() {
		ActivityController<Tempo> controller = openTempo();
		// The most recent wake lock is the one opening Tempo acquired.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		controller.pause().stop().destroy();
		assertFalse(wakeLock.isHeld());
	}
}
