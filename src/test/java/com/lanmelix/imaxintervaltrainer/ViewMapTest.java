package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.lanmelix.StandInSupport;
import com.lanmelix.slidingmenu.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.StandIn;

/**
 * A saved workout opened on ViewMap (and on ViewMap_fragment) as the app opens it: the file Uri of
 * its base name, the summary labels, the route on the stand-in map, the splits and the elevation.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class ViewMapTest {

	static final long START = 1714546800000L;
	// 0.0008 degrees of latitude, about 89 m
	static final double LAT = 45.2, LNG = 7.6, STEP = 0.0008;

	AppGlobalVariables app;
	File dir;
	List<Location> points = new ArrayList<Location>();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		app = (AppGlobalVariables) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = app.getExternalFilesDir(null);
		AppGlobalVariables.externalFilesDir = dir;
		AppGlobalVariables.username = "runner1";
		// statics kept from an earlier test's application
		ViewMap.globals = app;
		WorkoutStore.appGlobals = app;
	}

	/**
	 * Saves a run as the workout screens do: 25 fixes 30 s and ~89 m apart, a 10 minute pause,
	 * then 11 more fixes, through WorkoutStore and the database. Returns the base name.
	 */
	String saveWorkout() {
		for (int i = 0; i < 36; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(LAT + i * STEP);
			l.setLongitude(LNG);
			l.setAltitude(300 + i);
			l.setTime(START + i * 30000L + (i >= 25 ? 600000L : 0));
			points.add(l);
		}
		AppGlobalVariables.trackPoints = new ArrayList<Location>(points);
		AppGlobalVariables.startTimeMillis = START;
		AppGlobalVariables.endTimeMillis = points.get(35).getTime();
		AppGlobalVariables.startDate = new Date(START);
		AppGlobalVariables.exercise = "Run";
		AppGlobalVariables.exerciseLabel = "Evening run";
		AppGlobalVariables.totalDistance = 3500;
		assertTrue(WorkoutStore.saveWorkout(points));
		assertTrue(WorkoutStore.saveSummary());
		app.database.insertWorkout(WorkoutStore.readSummary() + ",0");
		return String.valueOf(START);
	}

	ViewMap open(String base) {
		ViewMap viewMap = Robolectric.buildActivity(ViewMap.class,
				new Intent(app, ViewMap.class).setData(Uri.fromFile(new File(dir, base)))).setup().get();
		idle();
		return viewMap;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static GoogleMap mapOf(FragmentActivity activity, SupportMapFragment fragment) {
		final GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		idle();
		return map[0];
	}

	static String text(FragmentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static LatLng at(Location l) {
		return new LatLng(l.getLatitude(), l.getLongitude());
	}

	@Test
	public void opensASavedWorkoutWithItsSummaryRouteAndSplits() throws Exception {
		String base = saveWorkout();
		ViewMap viewMap = open(base);

		Workout track = new Workout(base + ".gpx");
		assertTrue(track.load());
		assertTrue(text(viewMap, R.id.workout).startsWith("Run:Evening run on "));
		assertEquals("ACTIVE\n00:17:00", text(viewMap, R.id.workoutduration));
		assertEquals("START:" + WorkoutStore.readSummary().substring(0, 8) + "| END:"
				+ new java.text.SimpleDateFormat("HH:mm:ss").format(new Date(points.get(35).getTime())),
				text(viewMap, R.id.workoutresume));
		assertEquals(String.format("DISTANCE\n%.2f Km", track.totalDistance / 1000), text(viewMap, R.id.workoutdistance));
		assertEquals("ELEVATION\n0 mts", text(viewMap, R.id.workoutdate));

		// the route: Start and Finish markers, one line per segment, reaching the last fix
		GoogleMap map = mapOf(viewMap, (SupportMapFragment) viewMap.getSupportFragmentManager().findFragmentById(R.id.map));
		List<Marker> markers = map.getMarkers();
		assertEquals(2, markers.size());
		assertEquals("Start", markers.get(0).getTitle());
		assertEquals(at(points.get(0)), markers.get(0).getPosition());
		assertEquals("Finish", markers.get(1).getTitle());
		assertEquals(at(points.get(35)), markers.get(1).getPosition());
		List<Polyline> lines = map.getPolylines();
		assertEquals(2, lines.size());
		List<LatLng> line = lines.get(1).getPoints();
		assertEquals(at(points.get(35)), line.get(line.size() - 1));
		// once loaded, the camera fits the route and the snapshot is saved
		assertEquals(LAT + 17.5 * STEP, map.getCameraPosition().target.latitude, 1e-9);
		assertTrue(new File(dir, base + ".jpeg").length() > 0);

		// the splits menu: the three tables in a dialog
		deviceCookies();
		shadowOf(viewMap).clickMenuItem(R.id.mymenu_splits);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String html = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("1K Splits") && html.contains("5K Splits") && html.contains("10K Splits"));
		// 24 steps then 10: 1 km is closed once in the first segment, each segment ends a short one
		assertEquals(track.kmSplits.size() + track.fiveKmSplits.size() + track.tenKmSplits.size() + 3,
				html.split("<tr>").length - 1);
		assertEquals(3, track.kmSplits.size());
		Workout.Split first = track.kmSplits.get(0);
		assertTrue(html.contains("<td valign=\"top\" nowrap=\"nowrap\">01<td valign=\"top\" nowrap=\"nowrap\">"
				+ new java.text.DecimalFormat("0.00").format(first.averageSpeed()) + " km/h"));
	}

	/**
	 * The dialog asks the cookie store about its page text; a device answers null for a text that
	 * is no URL, the host's store throws on the '%' in it. Host fix only.
	 */
	static void deviceCookies() {
		ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
			@Override
			public String getCookie(String url) {
				try {
					return super.getCookie(url);
				} catch (IllegalArgumentException notAUrl) {
					return null;
				}
			}
		});
	}

	@Test
	public void summaryWithoutTrackReadsTheDistanceFromElevenOrTwelveFields() throws Exception {
		// no .gpx: the distance and time come from the summary line alone
		String eleven = "07:00:00 01-05-2024,Ride,Commute,00:40:00,1714546800000,1714549200000,45.2,7.6,45.3,7.7,12000";
		Files.write(new File(dir, "1714546800000.txt").toPath(), (eleven + "\n").getBytes(StandardCharsets.UTF_8));
		ViewMap viewMap = open("1714546800000");
		assertEquals("DISTANCE\n12.00 Km", text(viewMap, R.id.workoutdistance));
		assertEquals("SPEED\n18.00 km/h", text(viewMap, R.id.workoutspeed));
		assertEquals("START:07:00:00| END:" + new java.text.SimpleDateFormat("HH:mm:ss").format(new Date(1714549200000L)),
				text(viewMap, R.id.workoutresume));

		// a distance written in km with a decimal comma splits into a twelfth field
		String twelve = "07:00:00 02-05-2024,Run,Intervals,00:30:00,1714633200000,1714635000000,45.2,7.6,45.3,7.7,7,5";
		Files.write(new File(dir, "1714633200000.txt").toPath(), (twelve + "\n").getBytes(StandardCharsets.UTF_8));
		viewMap = open("1714633200000");
		assertEquals("DISTANCE\n7.50 Km", text(viewMap, R.id.workoutdistance));
		assertEquals("SPEED\n15.00 km/h", text(viewMap, R.id.workoutspeed));
		assertTrue(text(viewMap, R.id.workout).startsWith("Run:Intervals on "));
	}

	@Test
	public void aSavedWorkoutsClimbIsFetchedAndShownNextTime() throws Exception {
		String base = saveWorkout();
		// insertWorkout stores "0": not fetched yet
		assertEquals("0", app.database.getElevation(base));

		open(base);
		for (int i = 0; i < 200 && app.database.getElevation(base).equals("0"); i++) {
			Thread.sleep(50);
			idle();
		}
		// the stand-in's terrain: 100 + 1000 * |lat - round(lat)| m, to 0.1 m
		double climb = 0;
		for (int i = 1; i < points.size(); i++) {
			double rise = terrain(points.get(i).getLatitude()) - terrain(points.get(i - 1).getLatitude());
			climb += Math.max(0, rise);
		}
		assertTrue(climb > 0);
		assertEquals(String.valueOf(Math.round(climb)), app.database.getElevation(base));

		ViewMap again = open(base);
		assertEquals("ELEVATION\n" + Math.round(climb) + " mts", text(again, R.id.workoutdate));
	}

	static double terrain(double lat) {
		return Math.round((100 + 1000 * Math.abs(lat - Math.round(lat))) * 10) / 10.0;
	}

	@Test
	public void theFragmentScreenShowsTheWorkoutPageWithItsMap() throws Exception {
		String base = saveWorkout();
		AppGlobalVariables.internetChecker = new InternetChecker(app);
		ViewMap_fragment screen = Robolectric.buildActivity(ViewMap_fragment.class,
				new Intent(app, ViewMap_fragment.class).setData(Uri.fromFile(new File(dir, base)))).setup().get();
		idle();

		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof WorkoutMapFragment);
		assertTrue(text(screen, R.id.workout).startsWith("Run:Evening run on "));
		assertEquals("DISTANCE\n3.50 Km", text(screen, R.id.workoutdistance));

		// MapReadyCallback handed the map to drawTrack: markers where the fixes are
		GoogleMap map = screen.googleMap;
		List<Marker> markers = map.getMarkers();
		assertEquals("Start", markers.get(0).getTitle());
		assertEquals(at(points.get(0)), markers.get(0).getPosition());
		assertEquals("Finish", markers.get(markers.size() - 1).getTitle());
		assertEquals(at(points.get(35)), markers.get(markers.size() - 1).getPosition());
		assertEquals(2, map.getPolylines().size());
		List<LatLng> second = map.getPolylines().get(1).getPoints();
		assertEquals(at(points.get(25)), second.get(0));
		assertEquals(at(points.get(35)), second.get(second.size() - 1));
		// loaded: the snapshot is saved and the loading dialog gone
		assertTrue(new File(dir, base + ".jpeg").length() > 0);
		assertFalse(screen.loadingDialog.isShowing());
	}

	/**
	 * ViewMap_fragment's Strava, Runkeeper and MapMyRun entries, with the accounts connected as the
	 * connections page connects them: the .gpx goes to the user's folder, the service's upload page
	 * (naming the file bare) leaves an activity of the workout's type there.
	 */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void theFragmentScreenUploadsToTheConnectedServices() throws Exception {
		MainActivity main = StandInSupport.onlineMainScreen();
		String base = saveWorkout();
		ViewMap_fragment screen = Robolectric.buildActivity(ViewMap_fragment.class,
				new Intent(app, ViewMap_fragment.class).setData(Uri.fromFile(new File(dir, base)))).setup().get();
		idle();
		ListView entries = (ListView) screen.findViewById(R.id.list_slidermenu);

		// no account connected: MapMyRun's own page; a token no account holds: the upload page says so
		shadowOf(entries).performItemClick(2);
		assertEquals("http://www.mapmyrun.com/device", shadowOf(screen).getNextStartedActivity().getDataString());
		AppGlobalVariables.mapMyRunToken = "0123456789";
		shadowOf(entries).performItemClick(2);
		assertEquals(401, StandInSupport.load(lastPage()));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		connect(() -> main.connect_strava(null));
		StandInSupport.waitFor(() -> prefs.getBoolean("prefStravaOk", false));
		connect(() -> main.connect_runkeeper(null));
		StandInSupport.waitFor(() -> prefs.getBoolean("prefRunkeeperOk", false));
		// MapMyRun's exchange page sends the browser on to the token page, which the dialog fetches
		AlertDialog dialog = connect(() -> main.connect_mapmyrun(null));
		WebView web = (WebView) shadowOf(dialog).getView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(StandInSupport.pageOf(dialog)));
		StandInSupport.waitFor(() -> prefs.getBoolean("prefMapmyrunOk", false));

		String[] services = { "strava", "runkeeper", "mapmyrun" };
		for (int i = 0; i < services.length; i++) {
			int before = StandIn.activities(services[i], StandInSupport.USER).size();
			shadowOf(entries).performItemClick(i);
			Intent upload = shadowOf(screen).getNextStartedActivity();
			if (i == 0)
				Robolectric.buildActivity(UploadToServer.class, upload).setup();
			// the page's address carries the service token: it goes over https only
			assertTrue(lastPage(), lastPage().startsWith("https://"));
			assertEquals(services[i], 200, StandInSupport.load(lastPage()));
			List<StandIn.Activity> uploaded = StandIn.activities(services[i], StandInSupport.USER);
			assertEquals(before + 1, uploaded.size());
			assertEquals("Run", uploaded.get(before).type);
		}
	}

	/** The iMax View page in WebAuthHelper's dialog: keys typed there go on to the page, back keeps the dialog open. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void theIMaxViewDialogLeavesTypedKeysToItsPage() throws Exception {
		StandInSupport.online();
		open(saveWorkout())._imax(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
	}

	/** Opens a service's authorisation page, signs in there; the dialog's browser is left on the page it was sent back to. */
	static AlertDialog connect(Runnable button) throws Exception {
		button.run();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WebView web = (WebView) shadowOf(dialog).getView();
		String back = StandInSupport.authorize(StandInSupport.pageOf(dialog), StandInSupport.USER, StandInSupport.PASSWORD);
		web.loadUrl(back);
		if (!back.contains("mapmyrun")) {
			assertEquals(200, StandInSupport.load(back));
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		return dialog;
	}

	static String redirectOf(String url) throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
		get.setInstanceFollowRedirects(false);
		return get.getHeaderField("Location");
	}

	static String lastPage() {
		return StandInSupport.pageOf(ShadowAlertDialog.getLatestAlertDialog()).trim();
	}
}
