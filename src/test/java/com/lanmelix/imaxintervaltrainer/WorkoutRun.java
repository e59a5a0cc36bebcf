package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * What the tests of the tracking screens (Route, Tempo, Hiit) do alike: the app with location
 * allowed, the screen opened with the MyService it starts, dialogs answered and GPS fixes given,
 * each step letting the main looper run for the settle time the test passes.
 */
final class WorkoutRun {

	private WorkoutRun() {
	}

	/** The application, with the location permissions the user grants. */
	static Application locationAllowed() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		return app;
	}

	/** The settings with saving to the calendar off; the caller adds its own and commits. */
	static SharedPreferences.Editor settings(Application app) {
		return PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("save_to_calendar", false);
	}

	static void idleSeconds(long seconds) {
		idle(Duration.ofSeconds(seconds));
	}

	static void idleMillis(long millis) {
		idle(Duration.ofMillis(millis));
	}

	private static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** Opens the screen and runs the location service it starts, as the system would. */
	static <T extends Activity> ActivityController<T> open(Class<T> screen, Duration settle) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		runStartedService(settle);
		return controller;
	}

	/** Runs the location service the screen started, as the system would. */
	static void runStartedService(Duration settle) {
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
		idle(settle);
	}

	static AlertDialog clickLatestDialog(int which, Duration settle) {
		return click(ShadowAlertDialog.getLatestAlertDialog(), which, settle);
	}

	/** Types the distance into the distance field of the open Workout Details dialog. */
	static void typeDistance(String distance) {
		ViewGroup fields = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) ((ViewGroup) fields.getChildAt(1)).getChildAt(1)).setText(distance);
	}

	static AlertDialog click(AlertDialog dialog, int which, Duration settle) {
		dialog.getButton(which).performClick();
		idle(settle);
		return dialog;
	}

	/** A fix on the gps provider. */
	static Location gpsFix(double lat, double lng, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(time);
		return location;
	}

	/** A precise fix on the gps provider, given to the location manager as the phone would. */
	static Location sendFix(double lat, double lng, long time, long elapsedRealtimeNanos, Duration settle) {
		Location location = gpsFix(lat, lng, time);
		location.setAccuracy(5);
		location.setElapsedRealtimeNanos(elapsedRealtimeNanos);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle(settle);
		return location;
	}
}
