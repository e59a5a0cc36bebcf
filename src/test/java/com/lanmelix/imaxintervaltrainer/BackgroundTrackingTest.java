package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.lanmelix.slidingmenu.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(com.lanmelix.AppTestRunner.class)
public class BackgroundTrackingTest {

	static final long START = 1500000000000L;
	// 0.0018 degrees of latitude is about 199 m
	static final double STEP = 0.0018;

	AppGlobalVariables app;
	SharedPreferences prefs;
	long clockBase;

	@Before
	public void setUp() {
		app = (AppGlobalVariables) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static Location fix(double lat, long time, float accuracy) {
		Location location = WorkoutRun.gpsFix(lat, 0, time);
		if (accuracy > 0) {
			location.setAccuracy(accuracy);
		}
		return location;
	}

	/** A restart during a workout, then MyService started from the screen with its messenger. */
	private ServiceController<MyService> startTracking(List<Integer> received) {
		prefs.edit().putBoolean("isstarted", true).putLong("start_time", START).commit();
		app.initialize();
		Intent intent = screenIntent(received);
		clockBase = SystemClock.elapsedRealtime();
		return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
	}

	/** The intent a workout screen starts MyService with: its messenger collects what MyService sends. */
	private Intent screenIntent(List<Integer> received) {
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.arg1);
			}
		};
		return new Intent(app, MyService.class).putExtra("MESSENGER", new Messenger(screen));
	}

	/** Delivers the fix once the clock has reached its time (GPS updates are asked every 10 s). */
	private void send(MyService service, Location location) {
		long due = clockBase + location.getTime() - START;
		if (due > SystemClock.elapsedRealtime()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - SystemClock.elapsedRealtime()));
		}
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(service.locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int csvRows() throws Exception {
		File csv = new File(app.getExternalFilesDir(null), START + ".csv");
		return csv.exists() ? Files.readAllLines(csv.toPath()).size() - 1 : -1;
	}

	private String allPoints(double... lats) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lats.length; i++) {
			sb.append(START + i * 60000L).append(";").append(lats[i]).append(";0.0;10.0\n");
		}
		return sb.toString();
	}

	@Test
	public void fixesThroughMyServiceBecomeSavedPoints() throws Exception {
		List<Integer> received = new ArrayList<Integer>();
		ServiceController<MyService> controller = startTracking(received);
		MyService service = controller.get();
		for (int i = 0; i < 3; i++) {
			send(service, fix(i * 0.0009, START + i * 15000L, 5));
		}
		assertEquals(3, AppGlobalVariables.trackPoints.size());
		assertTrue(received.toString(), received.contains(2) && received.contains(3));
		assertEquals(-1, csvRows());

		// the two-minute save writes the points to the CSV and to AllPoints
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals(3, csvRows());
		assertEquals(3, prefs.getString("AllPoints", "").split("\n").length);

		controller.destroy();
		assertEquals(String.valueOf(2 * 0.0009), prefs.getString("LastLat", null));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(restart);
		assertEquals(MyService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aRecreatedScreenGetsTheRunningServiceUpdates() {
		ServiceController<MyService> controller = startTracking(new ArrayList<Integer>());
		MyService service = controller.get();
		// the screen is recreated (as on a rotation) and starts MyService again with its new messenger
		List<Integer> received = new ArrayList<Integer>();
		controller.withIntent(screenIntent(received)).startCommand(0, 2);
		send(service, fix(0, START, 5));
		send(service, fix(STEP, START + 15000, 5));
		assertTrue(received.toString(), received.contains(2));
		controller.destroy();
	}

	@Test
	public void accuracyFilterKeepsPreciseFixesAndSpacesPoorOnes() {
		ServiceController<MyService> controller = startTracking(new ArrayList<Integer>());
		MyService service = controller.get();
		send(service, fix(0, START, 80));                     // poor, but the first point
		send(service, fix(STEP, START + 15000, 5));           // precise
		send(service, fix(2 * STEP, START + 35000, 40));      // fair, 20 s after the last: dropped
		assertEquals(2, AppGlobalVariables.trackPoints.size());
		send(service, fix(3 * STEP, START + 45000, 40));      // fair, 30 s after: kept
		send(service, fix(4 * STEP, START + 145000, 80));     // poor, 100 s after: dropped
		assertEquals("gps Location ignored due bad accuracy", ShadowToast.getTextOfLatestToast());
		send(service, fix(5 * STEP, START + 165000, 80));     // poor, 120 s after: kept
		send(service, fix(6 * STEP, START + 185000, 0));      // no accuracy: dropped
		assertEquals(4, AppGlobalVariables.trackPoints.size());
		assertEquals(START + 165000, AppGlobalVariables.lastLocation.getTime());

		AppGlobalVariables.workoutStarted = false;            // outside a workout nothing is added
		send(service, fix(7 * STEP, START + 200000, 5));
		assertEquals(4, AppGlobalVariables.trackPoints.size());
		controller.destroy();
	}

	@Test
	public void pointsAreWrittenEvery500Metres() throws Exception {
		ServiceController<MyService> controller = startTracking(new ArrayList<Integer>());
		MyService service = controller.get();
		int[] expectedRows = {-1, -1, -1, 4, 4, 4, 7};
		for (int i = 0; i < expectedRows.length; i++) {
			send(service, fix(i * STEP, START + i * 15000L, 5));
			assertEquals("after " + i * 200 + " m", expectedRows[i], csvRows());
		}
		controller.destroy();
	}

	@Test
	public void watchersStartMyServiceOnlyDuringAWorkout() {
		// BootWatcher, NetWatcher and ServiceWatcher, as the manifest registers them
		String[] actions = {Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_USER_PRESENT};
		for (String action : actions) {
			AppGlobalVariables.workoutStarted = true;
			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			assertNotNull(action, started);
			assertEquals(MyService.class.getName(), started.getComponent().getClassName());
			shadowOf(app).clearStartedServices();

			AppGlobalVariables.workoutStarted = false;
			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(action, shadowOf(app).getNextStartedService());
		}

		// CheckService schedules MyService's restart while the workout flag is set
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences flags = app.getSharedPreferences("SharedPreferences", Context.MODE_MULTI_PROCESS);
		flags.edit().putBoolean("isstarted", false).commit();
		Robolectric.buildService(CheckService.class).create().destroy();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		flags.edit().putBoolean("isstarted", true).commit();
		Robolectric.buildService(CheckService.class).create().destroy();
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(MyService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void restartRestoresAnActiveWorkout() {
		prefs.edit().putBoolean("isstarted", true).putLong("start_time", START)
				.putString("AllPoints", allPoints(0, STEP, 2 * STEP))
				.putString("LastLat", "1.5").putString("LastLong", "2.5").commit();
		app.initialize();
		assertTrue(AppGlobalVariables.workoutStarted);
		assertEquals(3, AppGlobalVariables.trackPoints.size());
		assertEquals(398.1, AppGlobalVariables.totalDistance, 1.0);
		assertEquals(120, AppGlobalVariables.activeSeconds);
		assertEquals(START + 120000, (long) AppGlobalVariables.endTimeMillis);
		assertEquals("Active workout restored...", ShadowToast.getTextOfLatestToast());
		assertEquals(2.5, AppGlobalVariables.lastSavedLocation.getLongitude(), 0);
	}

	@Test
	public void restartSavesAnUnfinishedWorkoutAndRefillsTheDatabase() throws Exception {
		// the private index: one workout whose summary file still exists, one whose file is gone
		File external = app.getExternalFilesDir(null);
		new File(external, "111.txt").createNewFile();
		Files.write(new File(app.getFilesDir(), AppGlobalVariables.workoutFileName).toPath(),
				("d,Run,Run,00:10:00,111,222,1,2,3,4,500\nd,Run,Run,00:10:00,333,444,1,2,3,4,500\n").getBytes());
		prefs.edit().putBoolean("isstarted", false).putBoolean("workout_finished", false)
				.putLong("start_time", START).putString("AllPoints", allPoints(0, STEP, 2 * STEP)).commit();
		app.initialize();

		for (String ext : new String[]{".csv", ".gpx", ".txt"}) {
			assertTrue(ext, new File(external, START + ext).exists());
		}
		assertEquals(3, csvRows());
		List<String> starts = app.database.getStartTimes();
		assertEquals(2, starts.size());
		assertTrue(starts.contains("111") && starts.contains(String.valueOf(START)));
		assertTrue(prefs.getBoolean("workout_finished", false));
		assertEquals("last workout saved !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreParsingCountsSegmentsAndPausesAndStopsAtABadLine() {
		long t = START;
		String points = t + ";0.0;0.0;1.0\n"
				+ (t + 60000) + ";" + STEP + ";0.0;1.0\n"          // 200 m in 60 s: active
				+ (t + 180000) + ";" + (STEP + 0.00045) + ";0.0;1.0\n" // 50 m in 120 s: pause
				+ (t + 2180000) + ";" + (2 * STEP + 0.00045) + ";0.0;1.0\n" // 2000 s: pause
				+ "broken line\n"
				+ (t + 2240000) + ";1.0;0.0;1.0\n";
		prefs.edit().putString("AllPoints", points).commit();
		app.initialize();
		AppGlobalVariables.trackPoints.clear();
		assertTrue(app.restoreTrackPoints());
		assertEquals(4, AppGlobalVariables.trackPoints.size());
		assertEquals(447.8, AppGlobalVariables.totalDistance, 1.0);
		assertEquals(60, AppGlobalVariables.activeSeconds);
		assertEquals(2120, AppGlobalVariables.pausedSeconds);
		// a second call keeps the points it already has
		assertFalse(app.restoreTrackPoints());
		assertEquals(4, AppGlobalVariables.trackPoints.size());
	}

	@Test
	public void crashHandlerInstalledByMainActivityWritesAReport() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			RuntimeException crash = new IllegalStateException("trainer crashed");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			File[] reports = new File(Environment.getExternalStorageDirectory(), "Crash_Reports").listFiles();
			assertNotNull(reports);
			assertEquals(1, reports.length);
			assertTrue(reports[0].getName().endsWith("_STACKTRACE.txt"));
			String report = new String(Files.readAllBytes(reports[0].toPath()));
			assertTrue(report, report.contains("IllegalStateException: trainer crashed"));
			assertEquals(1, passedOn.size());
			assertSame(crash, passedOn.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
