/*
 * Each test opens Route through WorkoutRun, which also runs the location service, then starts a
 * workout and feeds fixes whose wall-clock and elapsed times move forward by a chosen number of
 * seconds. The checks read what the screen, the global AppGlobalVariables state, the map, the
 * files in the external and internal storage folders, the database and the started activities
 * show. Stopping is a long press followed by two confirmations, with a typed distance in between
 * when one is given. Other tests cover restoring after the activity is recreated, paused-time
 * rules, a failed save and the wake lock.
 */
package com.lanmelix.imaxintervaltrainer;

import static com.lanmelix.imaxintervaltrainer.WorkoutRun.clickLatestDialog;
import static com.lanmelix.imaxintervaltrainer.WorkoutRun.idleSeconds;
import static com.lanmelix.imaxintervaltrainer.WorkoutRun.open;
import static com.lanmelix.imaxintervaltrainer.WorkoutRun.sendFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Runs GPS route workouts through Route and MyService as the app joins them: the screen's
 * buttons and dialogs, fixes on the gps provider, the stand-in map and the saved workout.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class RouteTest {

	// 0.001 degrees of latitude, about 111 m
	static final double LAT = -23.55, LNG = -46.63, STEP = 0.001;

	private Application app;
	/**
	 * Wall-clock milliseconds of the last fix sent; fix() moves it forward, so fixes are spaced
	 * exactly as each test asks.
	 */
	private long fixTime;

	@Before
	public void setUp() {
		app = WorkoutRun.locationAllowed();
		WorkoutRun.settings(app).commit();
		// the storage folder, as initialize finds it on a phone (statics outlive a test's process)
		AppGlobalVariables.externalFilesDir = app.getExternalFilesDir(null);
		// The first fix(…, 0) is stamped at this setup moment.
		fixTime = System.currentTimeMillis();
	}

	/** Opens Route and runs the location service it starts, as the system would. */
	private static ActivityController<Route> openRoute() {
		return open(Route.class, Duration.ZERO);
	}

	/** Start, then Yes in the "GPS not available" dialog. */
	private static void start(Route route) {
		route.findViewById(R.id.btnstart).performClick();
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE, Duration.ZERO);
	}

	/** A precise fix on the gps provider, the given seconds after the last one. */
	private Location fix(double lat, double lng, long seconds) {
		fixTime += seconds * 1000;
		// Elapsed nanos are the same milliseconds times 1,000,000, so fixes 30 s apart are also
		// 3e10 ns apart on that clock.
		return sendFix(lat, lng, fixTime, fixTime * 1000000L, Duration.ZERO);
	}

	/** Long press on stop, Yes, then Ok in the workout details dialog (typing a distance if given). */
	private static void stop(Route route, String typedDistance) {
		route.findViewById(R.id.btnstop).performLongClick();
		// The first confirmation answers "Stop Workout"; the second, after any typed distance,
		// confirms the workout details.
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE, Duration.ZERO);
		if (typedDistance != null) {
			WorkoutRun.typeDistance(typedDistance);
		}
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE, Duration.ZERO);
	}

	private static String text(Route route, int id) {
		return ((TextView) route.findViewById(id)).getText().toString();
	}

	private static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void routeIsTrackedSplitStoppedSavedAndShown() throws Exception {
		Route route = openRoute().get();
		start(route);
		long start = AppGlobalVariables.startTimeMillis;
		assertEquals(View.VISIBLE, route.findViewById(R.id.ln_add_stop_pause).getVisibility());

		Location[] fixes = new Location[6];
		float metres = 0;
		for (int i = 0; i < fixes.length; i++) {
			fixes[i] = fix(LAT + i * STEP, LNG, 30);
			if (i > 0) {
				// Five gaps of 0.001° latitude, each about 111 m, give roughly 555 m in total.
				metres += fixes[i].distanceTo(fixes[i - 1]);
			}
		}
		assertEquals(6, AppGlobalVariables.trackPoints.size());
		// The field shows kilometres to two decimals in the default locale, so roughly 555 m reads
		// as about "0.55" or "0.56".
		assertEquals(String.format(Locale.getDefault(), "%.2f", metres / 1000), text(route, R.id.Distance));
		// Active time counts only the five 30 s gaps between the six fixes: 150 s, shown as
		// 00:02:30.
		assertEquals("00:02:30", text(route, R.id.activetime));
		// The speed shown comes from the last segment alone: about 111 m in 30 s, times 3.6, gives
		// about 13.3 km/h.
		double kmh = fixes[5].distanceTo(fixes[4]) / 30 * 3.6;
		assertEquals(String.format(Locale.getDefault(), "%.2f", kmh), text(route, R.id.resume));

		// the route on the map: one line through every fix, Start on the first, Finish on the last
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.maproute)).getMapAsync(m -> map[0] = m);
		// Idling lets the getMapAsync callback run and fill map[0].
		idleSeconds(0);
		List<Polyline> drawn = map[0].getPolylines();
		// The newest polyline is the one checked, because earlier route drawings may still be on
		// the map.
		List<LatLng> line = drawn.get(drawn.size() - 1).getPoints();
		assertEquals(6, line.size());
		assertEquals(fixes[5].getLatitude(), line.get(5).latitude, 1e-9);
		List<Marker> markers = map[0].getMarkers();
		assertEquals(2, markers.size());
		assertEquals("Start", markers.get(0).getTitle());
		assertEquals(LAT, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals("Finish", markers.get(1).getTitle());
		assertEquals(fixes[5].getLatitude(), markers.get(1).getPosition().latitude, 1e-9);
		assertEquals(fixes[5].getLatitude(), map[0].getCameraPosition().target.latitude, 1e-9);

		route.findViewById(R.id.btnsplit).performClick();
		assertEquals("Lap 2", text(route, R.id.exercise));
		stop(route, null);

		File dir = app.getExternalFilesDir(null);
		// A header line plus one line for each of the six fixes.
		assertEquals(7, lines(new File(dir, start + ".csv")).size());
		String gpx = new String(Files.readAllBytes(new File(dir, start + ".gpx").toPath()));
		assertEquals(6, gpx.split("<trkpt").length - 1);
		String summary = lines(new File(dir, start + ".txt")).get(0);
		String[] fields = summary.split(",");
		assertEquals("Run", fields[1]);
		assertEquals(String.valueOf(start), fields[4]);
		// Field 6 holds the first fix's latitude as written by String.valueOf.
		assertEquals(String.valueOf(LAT), fields[6]);
		// The saved distance must match the summed distanceTo values to within 1 m.
		assertEquals(metres, Float.parseFloat(fields[10]), 1);
		String html = new String(Files.readAllBytes(new File(dir, start + ".html").toPath()));
		// split takes a regex, so the alternation counts rows with either background colour: the
		// two laps created by the single split.
		assertEquals(2, html.split("<tr style=\"background:(cyan|gray)").length - 1);
		assertTrue(lines(new File(dir, start + ".url")).get(0).startsWith(LAT + "," + LNG + ";"));
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "workout.csv").toPath())).contains(summary));
		assertTrue(AppGlobalVariables.getInstance().database.getStartTimes().contains(String.valueOf(start)));
		// A GPS-tracked workout is stored as not indoor ("0"); the typed-distance case below gets
		// "1".
		assertEquals("0", AppGlobalVariables.getInstance().database.getIndoor(String.valueOf(start)));

		Intent shown;
		do {
			shown = shadowOf(route).getNextStartedActivity();
		} while (!ViewMap.class.getName().equals(shown.getComponent().getClassName()));
		// The map is opened with the start time as a file name without an extension.
		assertEquals(Uri.fromFile(new File(dir, String.valueOf(start))), shown.getData());
	}

	@Test
	public void slowAndLongGapsBetweenFixesCountAsPausedTime() {
		Route route = openRoute().get();
		start(route);
		fix(LAT, LNG, 0);
		fix(LAT + STEP, LNG, 30);                 // 111 m in 30 s: active
		fix(LAT + STEP + 0.0003, LNG, 120);       // 33 m in two minutes, a stop: paused
		fix(LAT + 4 * STEP, LNG, 2000);           // 333 m, but over half an hour later: paused
		fix(LAT + 5 * STEP, LNG, 90);             // 111 m in 90 s: active
		assertEquals(120, AppGlobalVariables.activeSeconds);
		// Worked through: the active gaps are 30 s and 90 s, totalling 120 s. The paused gaps are
		// 120 s, too slow at 33 m, and 2000 s, longer than half an hour, totalling 2120 s.
		assertEquals(2120, AppGlobalVariables.pausedSeconds);
		assertEquals("00:02:00", text(route, R.id.activetime));
		// The paused seconds are also kept in preferences under "secsinpause".
		assertEquals(2120, PreferenceManager.getDefaultSharedPreferences(app).getLong("secsinpause", -1));
	}

	@Test
	public void fewerThanFiveFixesAndATypedDistanceSavePacePoints() throws Exception {
		Route route = openRoute().get();
		start(route);
		Location only = fix(LAT, LNG, 0);
		// the workout started ten minutes ago (its times come from the wall clock)
		AppGlobalVariables.startTimeMillis -= 600000;
		long start = AppGlobalVariables.startTimeMillis;
		stop(route, "1500");

		// the fix and then one point per 100 m typed, evenly over the workout's time
		long step = (AppGlobalVariables.endTimeMillis - start) / 15;
		List<String> csv = lines(new File(app.getExternalFilesDir(null), start + ".csv"));
		// Header, the one real fix, then the 15 pace points.
		assertEquals(1 + 16, csv.size());
		assertEquals(only.getTime() + ",-23.55,-46.63,0.0", csv.get(1));
		assertEquals(only.getTime() + 15 * step, Long.parseLong(csv.get(16).split(",")[0]));
		assertEquals("1", AppGlobalVariables.getInstance().database.getIndoor(String.valueOf(start)));
	}

	@Test
	public void aRunningRouteIsRestoredWhenRouteIsCreatedAgain() throws Exception {
		ActivityController<Route> first = openRoute();
		start(first.get());
		// the workout started ten minutes ago (its times come from the wall clock)
		long start = AppGlobalVariables.startTimeMillis -= 600000;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("start_time", start).commit();
		for (int i = 0; i < 6; i++) {
			fix(LAT + i * STEP, LNG, 30);         // past 500 m MyService writes the CSV
		}
		// Captured before the activity is destroyed, so it can be compared with the distance the
		// new Route shows.
		float metres = AppGlobalVariables.totalDistance;
		first.get().findViewById(R.id.btnsplit).performClick();
		first.pause().stop().destroy();
		// With the in-memory points cleared, the six points found afterwards must come back from
		// what was saved, not from memory.
		AppGlobalVariables.trackPoints.clear();   // the points in memory are lost

		Route route = Robolectric.buildActivity(Route.class).setup().get();
		idleSeconds(0);
		assertEquals(View.VISIBLE, route.findViewById(R.id.ln_add_stop_pause).getVisibility());
		assertEquals("Lap 2", text(route, R.id.exercise));
		assertEquals(6, AppGlobalVariables.trackPoints.size());
		assertEquals(String.format(Locale.getDefault(), "%.2f", metres / 1000), text(route, R.id.Distance));
		assertTrue(shadowOf((android.webkit.WebView) route.findViewById(R.id.SplitsWebView))
				.getLastLoadDataWithBaseURL().data.contains("nowrap=\"nowrap\">01</td>"));
		long shown = SystemClock.elapsedRealtime() - ((Chronometer) route.findViewById(R.id.chronometer1)).getBase();
		// The chronometer's base is set so that its elapsed time matches the wall-clock time since
		// the shifted start, within 5 s.
		assertEquals(java.util.Calendar.getInstance().getTimeInMillis() - start, shown, 5000);
	}

	@Test
	public void aClearedDistanceFieldStillSavesTheWorkout() {
		Route route = openRoute().get();
		start(route);
		fix(LAT, LNG, 0);
		long start = AppGlobalVariables.startTimeMillis;
		stop(route, "");
		assertTrue(AppGlobalVariables.getInstance().database.getStartTimes().contains(String.valueOf(start)));
	}

	@Test
	public void eachSavedWorkoutIsALineOfTheWorkoutFile() throws Exception {
		Route route = openRoute().get();
		for (int w = 0; w < 2; w++) {
			start(route);
			for (int i = 0; i < 6; i++) {
				fix(LAT + i * STEP, LNG, 30);
			}
			stop(route, null);
		}
		List<String> saved = lines(new File(app.getFilesDir(), "workout.csv"));
		assertEquals(2, saved.size());
		// startTimeMillis now holds the second workout's start, which is field 4 of the file's
		// second line.
		assertEquals(String.valueOf(AppGlobalVariables.startTimeMillis), saved.get(1).split(",")[4]);
	}

	@Test
	public void aRotatedRouteGoesOnWithTheRunningWorkout() {
		ActivityController<Route> controller = openRoute();
		start(controller.get());
		for (int i = 0; i < 6; i++) {
			fix(LAT + i * STEP, LNG, 30);
		}
		// Recreating the activity leaves the running workout in place, so the split still moves
		// the screen to Lap 2.
		Route route = controller.recreate().get();
		idleSeconds(0);
		route.findViewById(R.id.btnsplit).performClick();
		assertEquals("Lap 2", text(route, R.id.exercise));
	}

	@Test
	public void aFailedSaveIsToldToTheUser() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("save_to_calendar", true).commit();
		// Activities are checked, so the calendar intent that save_to_calendar sends has nothing
		// to handle it and the save fails.
		shadowOf(app).checkActivities(true);      // no calendar app takes the event
		Route route = openRoute().get();
		start(route);
		for (int i = 0; i < 6; i++) {
			fix(LAT + i * STEP, LNG, 30);
		}
		stop(route, null);
		assertEquals("Workout not saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWakeLockIsReleasedWhenRouteIsDestroyed() {
		ActivityController<Route> controller = openRoute();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The wake lock is taken as soon as Route opens, before any workout starts.
		assertTrue(wakeLock.isHeld());
		controller.pause().stop().destroy();
		assertFalse(wakeLock.isHeld());
	}
}
