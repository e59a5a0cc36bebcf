package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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
	private long fixTime;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("prefAutoMin", "0").putString("prefAutoSec", "30")
				.putBoolean("save_to_calendar", false).commit();
		// the storage folder, as initialize finds it on a phone (statics outlive a test's process)
		AppGlobalVariables.externalFilesDir = app.getExternalFilesDir(null);
		fixTime = System.currentTimeMillis();
	}

	/** Opens Tempo and runs the location service it starts, as the system would. */
	private ActivityController<Tempo> openTempo() {
		ActivityController<Tempo> controller = Robolectric.buildActivity(Tempo.class).setup();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
		idle(0);
		return controller;
	}

	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void clickLatestDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** Start, then Yes in the "GPS not available" dialog. */
	private static void start(Tempo tempo) {
		tempo.findViewById(R.id.btnstart).performClick();
		clickLatestDialog();
	}

	/** A precise fix on the gps provider, the given seconds after the last one. */
	private Location fix(double lat, long seconds) {
		fixTime += seconds * 1000;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(LNG);
		location.setAccuracy(5);
		location.setTime(fixTime);
		location.setElapsedRealtimeNanos(fixTime * 1000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(0);
		return location;
	}

	private static String text(Tempo tempo, int id) {
		return ((TextView) tempo.findViewById(id)).getText().toString();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void tempoWorkoutLapsOnTheTimerAndIsSavedAndShown() throws Exception {
		Tempo tempo = openTempo().get();
		start(tempo);
		long start = AppGlobalVariables.startTimeMillis;
		for (int i = 0; i < 6; i++) {
			fix(LAT + i * STEP, 20);
		}
		assertEquals(6, AppGlobalVariables.trackPoints.size());
		assertEquals(String.format(Locale.getDefault(), "%.2f", AppGlobalVariables.totalDistance / 1000), text(tempo, R.id.Distance));

		idle(31);                                  // the lap timer closes lap 1 at 30 s
		assertEquals("Lap 2", text(tempo, R.id.exercise));
		idle(5);
		tempo.findViewById(R.id.btnstop).performLongClick();
		clickLatestDialog();                       // Yes: lap 2 closes, the details dialog opens
		clickLatestDialog();                       // Ok
		idle(60);                                  // no lap after the stop
		assertEquals(2, prefs.getInt("iSplit", -1));

		File dir = app.getExternalFilesDir(null);
		assertEquals(7, Files.readAllLines(new File(dir, start + ".csv").toPath()).size());
		assertEquals(6, read(new File(dir, start + ".gpx")).split("<trkpt").length - 1);
		String summary = read(new File(dir, start + ".txt"));
		assertEquals("Run", summary.split(",")[1]);
		assertEquals(String.valueOf(start), summary.split(",")[4]);
		String html = read(new File(dir, start + ".html"));
		assertTrue(html, html.contains(">01</td><td valign=\"top\" nowrap=\"nowrap\">00:00:30</td>"));
		assertTrue(html, html.contains(">02</td><td valign=\"top\" nowrap=\"nowrap\">00:00:06</td>"));
		assertTrue(read(new File(dir, start + ".url")).startsWith(LAT + "," + LNG + ";"));
		assertTrue(read(new File(app.getFilesDir(), "workout.csv")).contains(summary));
		assertEquals("0", AppGlobalVariables.getInstance().database.getIndoor(String.valueOf(start)));

		Intent shown;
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
		double kmh = b.distanceTo(a) / 36 * 3.6;
		double minutes = 60 / kmh;                 // pace is shown as minutes.seconds
		assertEquals(String.format(Locale.getDefault(), "%.2f", kmh), text(tempo, R.id.resume));
		assertEquals(String.format(Locale.getDefault(), "%.2f", (int) minutes + minutes % 1 * 0.6), text(tempo, R.id.pace));
		assertEquals("00:00:36", text(tempo, R.id.activetime));

		View speed = tempo.findViewById(R.id.lspeed), pace = tempo.findViewById(R.id.lpace);
		assertEquals(View.VISIBLE, speed.getVisibility());
		assertEquals(View.GONE, pace.getVisibility());
		shadowOf(tempo).clickMenuItem(R.id.ShowSpeedPace);
		assertEquals(View.GONE, speed.getVisibility());
		assertEquals(View.VISIBLE, pace.getVisibility());
		shadowOf(tempo).clickMenuItem(R.id.ShowSpeedPace);
		assertEquals(View.VISIBLE, speed.getVisibility());
	}

	@Test
	public void mediaButtonsCloseAtMostOneLapEveryFiveSeconds() {
		Tempo tempo = openTempo().get();
		idle(10);                                  // the phone has been up a while
		start(tempo);
		Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
		app.sendBroadcast(volume);
		idle(2);
		app.sendBroadcast(volume);
		idle(0);
		assertEquals(1, prefs.getInt("iSplit", -1));
		idle(4);
		app.sendBroadcast(volume);
		idle(0);
		assertEquals(2, prefs.getInt("iSplit", -1));
		assertEquals("Lap 3", text(tempo, R.id.exercise));
	}

	@Test
	public void aRunningTempoWorkoutIsRestoredAndKeepsLapping() {
		ActivityController<Tempo> first = openTempo();
		start(first.get());
		idle(31);                                  // lap 1 on the timer
		first.pause().stop().destroy();

		Tempo tempo = Robolectric.buildActivity(Tempo.class).setup().get();
		idle(0);
		assertEquals(View.VISIBLE, tempo.findViewById(R.id.ln_add_stop_pause).getVisibility());
		assertEquals("Lap 2", text(tempo, R.id.exercise));
		idle(30);                                  // the restored lap timer closes lap 2
		assertEquals("Lap 3", text(tempo, R.id.exercise));
		assertEquals(2, prefs.getInt("iSplit", -1));
	}
}
