package com.lanmelix.imaxintervaltrainer;

import static com.lanmelix.imaxintervaltrainer.WorkoutRun.click;
import static com.lanmelix.imaxintervaltrainer.WorkoutRun.idleMillis;
import static com.lanmelix.imaxintervaltrainer.WorkoutRun.runStartedService;
import static com.lanmelix.imaxintervaltrainer.WorkoutRun.sendFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs short interval workouts through Hiit as a user would: the settings keys the pickers write,
 * the Start button, the dialogs, GPS fixes through MyService, and the timers on the main looper's
 * clock.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class HiitTest {

	private Application app;
	private final List<String> phases = new ArrayList<String>();

	@Before
	public void setUp() {
		app = WorkoutRun.locationAllowed();
		// statics outlive a test as they would not outlive the app's process: MyService sets it anew
		AppGlobalVariables.externalFilesDir = null;
		// 0:03 warm up, 2 laps of 0:04 with 0:02 rests, 0:03 cool down
		WorkoutRun.settings(app)
				.putString("WarmUpMin", "0").putString("WarmUpSec", "3")
				.putString("prefMin", "0").putString("prefSec", "4")
				.putString("prefIntMin", "0").putString("prefIntSec", "2")
				.putString("prefLaps", "2")
				.putString("CoolDownMin", "0").putString("CoolDownSec", "3")
				.commit();
	}

	private void stopAfterCoolDown(boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stop_after_cooldown", on).commit();
	}

	/** Opens Hiit and runs the location service it starts, as the system would. */
	private Hiit openHiit() {
		Hiit hiit = Robolectric.buildActivity(Hiit.class).setup().get();
		// a fix a second, as the GpsTime setting "1" gives
		AppGlobalVariables.gpsTimeInterval = 1;
		runStartedService(Duration.ofMillis(10));
		return hiit;
	}

	/** Idles one second at a time, noting each phase label the screen shows. */
	private void run(Hiit hiit, int seconds) {
		for (int i = 0; i < seconds; i++) {
			idleMillis(1000);
			String label = hiit.effortLabel.getText().toString();
			if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(label))
				phases.add(label);
		}
	}

	private static AlertDialog clickLatest(String title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog " + title, dialog);
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return click(dialog, button, Duration.ofMillis(10));
	}

	/** Start, then "Yes" in the dialog that asks to go on without a GPS fix. */
	private void start(Hiit hiit) {
		hiit.findViewById(R.id.btnstart).performClick();
		clickLatest("GPS not available", DialogInterface.BUTTON_POSITIVE);
		phases.add(hiit.effortLabel.getText().toString());
	}

	private static void fix(double lat, double lon) {
		sendFix(lat, lon, System.currentTimeMillis(), SystemClock.elapsedRealtimeNanos(), Duration.ofMillis(10));
	}

	private static GoogleMap mapOf(Hiit hiit) {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) hiit.getSupportFragmentManager().findFragmentById(R.id.maproute))
				.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap m) {
						map[0] = m;
					}
				});
		idleMillis(10);
		return map[0];
	}

	@Test
	public void intervalWorkoutRunsToSavedFilesDatabaseAndMap() throws Exception {
		stopAfterCoolDown(true);
		Hiit hiit = openHiit();
		start(hiit);
		long startTime = AppGlobalVariables.startTimeMillis;
		assertEquals(View.VISIBLE, hiit.findViewById(R.id.btnstop).getVisibility());

		run(hiit, 3);
		clickLatest("Warm Up finished", DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 6; i++) {
			fix(48.0 + i * 0.001, 11.0);
			run(hiit, 1);
		}
		assertEquals(6, AppGlobalVariables.trackPoints.size());
		// each fix past the first redrew the route: one start, one finish at the newest point
		GoogleMap map = mapOf(hiit);
		assertEquals(2, map.getMarkers().size());
		assertEquals("Start", map.getMarkers().get(0).getTitle());
		assertEquals("Finish", map.getMarkers().get(1).getTitle());
		assertEquals(48.005, map.getMarkers().get(1).getPosition().latitude, 1e-9);
		assertEquals(6, map.getPolylines().get(map.getPolylines().size() - 1).getPoints().size());
		assertEquals(48.005, map.getCameraPosition().target.latitude, 1e-9);
		run(hiit, 12);

		// the cool down end finished the workout by itself: the details dialog saves it
		assertFalse(AppGlobalVariables.workoutStarted);
		clickLatest("Workout Details", DialogInterface.BUTTON_POSITIVE);

		File dir = hiit.getExternalFilesDir(null);
		for (String ext : new String[] {".csv", ".gpx", ".txt", ".html", ".url"})
			assertTrue(startTime + ext, new File(dir, startTime + ext).length() > 0);
		String gpx = new String(Files.readAllBytes(new File(dir, startTime + ".gpx").toPath()));
		assertEquals(6, gpx.split("<trkpt").length - 1);
		// the splits table: header plus one row per lap
		String html = new String(Files.readAllBytes(new File(dir, startTime + ".html").toPath()));
		assertEquals(3, html.split("<tr ").length - 1);
		String line = new String(Files.readAllBytes(new File(hiit.getFilesDir(), AppGlobalVariables.workoutFileName).toPath()));
		assertTrue(line, line.contains("," + startTime + ","));

		Cursor row = AppGlobalVariables.getInstance().database.getReadableDatabase()
				.rawQuery("select type, dist, slt from workouts where start = ?", new String[] {String.valueOf(startTime)});
		assertTrue(row.moveToFirst());
		assertEquals("Run", row.getString(0));
		assertTrue(Float.parseFloat(row.getString(1)) > 500);
		assertEquals(48.0, Double.parseDouble(row.getString(2)), 1e-9);
		row.close();

		Intent viewMap = shadowOf(hiit).getNextStartedActivity();
		while (viewMap != null && !ViewMap.class.getName().equals(viewMap.getComponent() == null ? null : viewMap.getComponent().getClassName()))
			viewMap = shadowOf(hiit).getNextStartedActivity();
		assertNotNull(viewMap);
		assertEquals(new File(dir, String.valueOf(startTime)).getPath(), viewMap.getData().getPath());
	}

	@Test
	public void phasesAlternateLapsAndRestsAndFillTheProgressBars() {
		stopAfterCoolDown(false);
		Hiit hiit = openHiit();
		start(hiit);
		// warm up 3 + laps 2 x 4 + cool down 3: rests are left out
		assertEquals(14, hiit.workoutProgress.getMax());
		assertEquals(3, hiit.workoutProgress.getSecondaryProgress());

		run(hiit, 3);
		assertEquals(3, hiit.workoutProgress.getProgress());
		assertEquals(11, hiit.workoutProgress.getSecondaryProgress());
		// nothing runs until Go
		run(hiit, 5);
		assertEquals(0, Hiit.lapIndex);
		clickLatest("Warm Up finished", DialogInterface.BUTTON_POSITIVE);

		run(hiit, 6);
		assertEquals(1, Hiit.lapIndex);
		assertEquals(7, hiit.workoutProgress.getProgress());
		run(hiit, 6);
		assertEquals(2, Hiit.lapIndex);
		assertTrue(hiit.inCoolDown);
		run(hiit, 1);
		assertEquals(12, hiit.workoutProgress.getProgress());
		assertEquals(14, hiit.workoutProgress.getSecondaryProgress());
		run(hiit, 3);
		assertEquals(14, hiit.workoutProgress.getProgress());

		List<String> expected = new ArrayList<String>();
		for (String p : new String[] {"Warm Up", "Lap 1/2", "Interval 1", "Lap 2/2", "Interval 2", "Cool Down"})
			expected.add(p);
		assertEquals(expected, phases);

		// the switch off: the cool down end leaves the workout running until the user stops it
		run(hiit, 5);
		assertTrue(AppGlobalVariables.workoutStarted);
		assertEquals(2, Hiit.lapIndex);
		assertEquals(View.VISIBLE, hiit.findViewById(R.id.btnstop).getVisibility());
		assertEquals("Warm Up finished", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		hiit.findViewById(R.id.btnstop).performLongClick();
		clickLatest("Stop Workout", DialogInterface.BUTTON_POSITIVE);
		assertFalse(AppGlobalVariables.workoutStarted);
		assertEquals("Workout Details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void setupResultReloadsSettingsOnlyWhileNoPhaseRuns() {
		Hiit hiit = openHiit();
		assertEquals(R.layout.hiit, AppGlobalVariables.layoutId);
		assertNotNull(hiit.optionsMenu);
		shadowOf(hiit).clickMenuItem(R.id.setworkout);
		Intent setHiit = shadowOf(hiit).getNextStartedActivity();
		assertEquals(SetHiit.class.getName(), setHiit.getComponent().getClassName());

		// what SetHiit's pickers store, then its result
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefLaps", "5").commit();
		shadowOf(hiit).receiveResult(setHiit, android.app.Activity.RESULT_OK, null);
		assertEquals(5, Hiit.lapCount);
		assertTrue(hiit.resumeLabel.getText().toString(), hiit.resumeLabel.getText().toString().contains(" 05 x "));

		// during a workout the running durations stay as they started
		start(hiit);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefLaps", "3").commit();
		shadowOf(hiit).receiveResult(setHiit, android.app.Activity.RESULT_OK, null);
		assertEquals(5, Hiit.lapCount);
		assertEquals(3 + 3 + 5 * 4, hiit.workoutProgress.getMax());

		// the menu's map switch swaps the map and the splits table
		View splits = hiit.findViewById(R.id.SplitsWebView);
		int before = splits.getVisibility();
		shadowOf(hiit).clickMenuItem(R.id.showhidemap);
		assertTrue(before != splits.getVisibility());
		assertEquals(before, hiit.getSupportFragmentManager().findFragmentById(R.id.maproute).getView().getVisibility());
	}

	@Test
	public void aClearedDistanceFieldStillSavesTheWorkout() {
		Hiit hiit = openHiit();
		start(hiit);
		long startTime = AppGlobalVariables.startTimeMillis;
		hiit.findViewById(R.id.btnstop).performLongClick();
		clickLatest("Stop Workout", DialogInterface.BUTTON_POSITIVE);
		WorkoutRun.typeDistance("");
		clickLatest("Workout Details", DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppGlobalVariables.getInstance().database.getStartTimes().contains(String.valueOf(startTime)));
	}
}
