/*
 * Drives the saved-workout screens under Robolectric against real files in one folder on the
 * shadowed external storage, with static AppGlobalVariables settings fixed in setUp. Each test
 * first lays down a workout with saveWorkout. It then builds the activity under test with an
 * Intent whose data is a file Uri, clicks list rows by title through clickRow, and idles the main
 * looper so posted work runs. Results are read back from the files, the app database, started
 * intents, toasts and the dialogs the shadows hold.
 */
package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.lanmelix.StandInSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

/**
 * The saved-workout jobs (choose and open, edit, delete, import, upload) and the rules they rest
 * on (FileBrowser's list, the .upload marker, the summary fields).
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class WorkoutFilesTest {

	/**
	 * Base name shared by every file of the sample workout; it is also field 4 of SUMMARY, the one
	 * the details test labels Timestamp Start.
	 */
	static final String BASE = "1714546800000";
	/**
	 * Eleven comma-separated fields in the order the details test labels them: Start, Type,
	 * Description, Duration, the two timestamps, start and end coordinates, Distance.
	 */
	static final String SUMMARY = "07:00:00 01-05-2024,Run,Morning run,00:30:00," + BASE
			+ ",1714548600000,-23.5,-46.6,-23.51,-46.61,5000";

	AppGlobalVariables app;
	File dir;

	@Before
	public void setUp() {
		app = (AppGlobalVariables) RuntimeEnvironment.getApplication();
		// The host starts with no external storage and puts getExternalFilesDir apart from the
		// storage folder; on a device it is this folder, where FileBrowser starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Same folder on the host as on a device, so FileBrowser, which starts there, lists what
		// saveWorkout writes.
		dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanmelix.imaxintervaltrainer/files");
		dir.mkdirs();
		// Static field, so it is reassigned in every setUp and stays set for app code the test
		// runs later.
		AppGlobalVariables.externalFilesDir = dir;
		// The user name shows up in the paths the upload tests check, such as workouts/runner1/ in
		// the viewer URL and the first argument of StandIn.storedFile.
		AppGlobalVariables.username = "runner1";
	}

	/** A saved workout as Route leaves it: summary, csv, gpx, html, url and its database row. */
	File saveWorkout(String base, String summary) throws Exception {
		write(new File(dir, base + ".txt"), summary + "\n");
		write(new File(dir, base + ".csv"), "timestamp,latitude,longitude,elevation\n");
		write(new File(dir, base + ".html"), "<tr><td>1</td><td>00:05:00</td></tr>");
		write(new File(dir, base + ".url"), "-23.5,-46.6;-23.51,-46.61;-23.5,-46.6");
		File gpx = new File(dir, base + ".gpx");
		write(gpx, "<gpx><trk><trkseg><trkpt lat=\"-23.5\" lon=\"-46.6\"></trkpt></trkseg></trk></gpx>");
		// The row is the summary with one more field, ",0", appended; delete and import are
		// checked through getStartTimes on this database.
		app.database.insertWorkout(summary + ",0");
		// The gpx is returned because file_operations and UploadToServer are opened on the track
		// file.
		return gpx;
	}

	static void write(File file, String text) throws Exception {
		// Creates missing folders first, so nested names such as b_old/1.gpx can be written
		// directly.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void idle() {
		// Runs everything queued on the main looper, such as work a click or dialog button posts,
		// before the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	file_operations openOperations(File file) {
		// setup() takes the activity through create, start and resume, so its list is filled
		// before a row is clicked.
		return Robolectric.buildActivity(file_operations.class,
				new Intent(app, file_operations.class).setData(Uri.fromFile(file))).setup().get();
	}

	static void clickRow(ListView list, String label) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// FileBrowser rows are FileEntry objects matched by title, while menu rows such as
			// Open or Delete are matched by their toString text.
			String title = item instanceof FileEntry ? ((FileEntry) item).getTitle() : item.toString();
			if (title.equals(label)) {
				// A null view is passed, and the loop stops at the first row whose title matches.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((FileEntry) adapter.getItem(i)).getTitle());
		return titles;
	}

	/**
	 * Depth-first walk that adds root before its children, so get(0) on the result is the first
	 * matching view in layout order.
	 */
	static <T extends View> List<T> views(View root, Class<T> type, List<T> into) {
		if (type.isInstance(root))
			into.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				views(((ViewGroup) root).getChildAt(i), type, into);
		return into;
	}

	void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network models being offline; connected gives a Wi-Fi network in CONNECTED
		// state.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void chooserPicksWorkoutInBrowserAndOpenShowsItOnViewMap() throws Exception {
		File gpx = saveWorkout(BASE, SUMMARY);
		WorkoutChooser chooser = Robolectric.buildActivity(WorkoutChooser.class).setup().get();
		// WorkoutChooser must have launched FileBrowser for a result during setup, since this is
		// read before anything is clicked.
		IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals(FileBrowser.class.getName(), pick.intent.getComponent().getClassName());

		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, pick.intent).setup().get();
		clickRow(browser.getListView(), BASE + ".gpx");
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

		// The browser's own result intent is fed back, so the chooser sees exactly what a pick
		// returns.
		shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		Intent operations = shadowOf(chooser).getNextStartedActivity();
		assertEquals(file_operations.class.getName(), operations.getComponent().getClassName());
		// Canonical paths are compared so different spellings of the same file still match.
		assertEquals(gpx.getCanonicalPath(), new File(operations.getData().getPath()).getCanonicalPath());
		assertTrue(chooser.isFinishing());

		file_operations ops = Robolectric.buildActivity(file_operations.class, operations).setup().get();
		clickRow(ops.getListView(), "Open");
		Intent view = shadowOf(ops).getNextStartedActivity();
		assertEquals(ViewMap.class.getName(), view.getComponent().getClassName());
		// ViewMap gets the workout's base path with no extension, not the gpx path file_operations
		// was opened with.
		assertEquals(new File(dir, BASE).getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());
	}

	@Test
	public void editWritesTypeAndDescriptionIntoTheSummary() throws Exception {
		File gpx = saveWorkout(BASE, SUMMARY);
		String track = read(gpx);
		file_operations ops = openOperations(gpx);
		clickRow(ops.getListView(), "Edit");

		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		View form = shadowOf(edit).getView();
		EditText description = views(form, EditText.class, new ArrayList<EditText>()).get(0);
		assertEquals("Morning run", description.getText().toString());
		assertEquals("Run", ops.workoutTypeText.getText().toString());

		description.setText("Hills, then flat");
		ops.workoutTypeText.performClick();
		// TriValues is read from resources so the check follows whatever the second workout type
		// is; clicking position 1 of ops.listView picks it.
		String[] types = ops.getResources().getStringArray(R.array.TriValues);
		ops.listView.performItemClick(null, 1, 1);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		String[] fields = ops.readSummary().split(",");
		String[] before = SUMMARY.split(",");
		assertEquals(before.length, fields.length);
		assertEquals(types[1], fields[1]);
		// The comma typed into the description comes back as a period, keeping the summary at the
		// same field count, as the length check above shows.
		assertEquals("Hills. then flat", fields[2]);
		for (int i = 3; i < before.length; i++)
			assertEquals(before[i], fields[i]);
		assertEquals(before[0], fields[0]);
		// Editing touches only the summary; the track bytes must be unchanged.
		assertEquals(track, read(gpx));
	}

	@Test
	public void editAndDetailsOfATrackWithoutSummarySayThereIsNone() throws Exception {
		File gpx = saveWorkout(BASE, SUMMARY);
		new File(dir, BASE + ".txt").delete();
		file_operations ops = openOperations(gpx);
		// Both actions depend on the .txt file, so each must give the same toast and neither may
		// open a dialog.
		for (String action : new String[] { "Edit", "Details" }) {
			clickRow(ops.getListView(), action);
			assertEquals("No summary for " + BASE, ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deleteAfterConfirmRemovesRowAndEverySiblingFile() throws Exception {
		File gpx = saveWorkout(BASE, SUMMARY);
		// A second workout with its own base name checks that Delete removes only the files and
		// row sharing the chosen base.
		File other = saveWorkout("1714633200000", SUMMARY.replace(BASE, "1714633200000"));
		file_operations ops = openOperations(gpx);
		clickRow(ops.getListView(), "Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		for (String extension : new String[] { ".txt", ".csv", ".gpx", ".html", ".url" })
			assertFalse(extension, new File(dir, BASE + extension).exists());
		assertFalse(app.database.getStartTimes().contains(BASE));
		assertTrue(app.database.getStartTimes().contains("1714633200000"));
		assertTrue(other.exists());
		assertTrue(ops.isFinishing());
	}

	@Test
	public void importTurnsGpxIntoSavedWorkoutListedOnTheDrawerPage() throws Exception {
		// The track lives in the cache folder, outside the workouts folder, so the import has to
		// write new files into dir.
		File track = new File(app.getCacheDir(), "ride.gpx");
		write(track, "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk>"
				+ "<name>Morning ride</name><trkseg>"
				+ "<trkpt lat=\"-23.5000\" lon=\"-46.6000\"><ele>760</ele><time>2024-05-01T07:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"-23.5050\" lon=\"-46.6050\"><ele>765</ele><time>2024-05-01T07:02:00Z</time></trkpt>"
				+ "<trkpt lat=\"-23.5100\" lon=\"-46.6100\"><ele>770</ele><time>2024-05-01T07:04:00Z</time></trkpt>"
				+ "</trkseg></trk></gpx>");
		WorkoutImport importer = Robolectric.buildActivity(WorkoutImport.class).setup().get();
		IntentForResult pick = shadowOf(importer).getNextStartedActivityForResult();
		assertEquals(FileBrowser.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(importer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(track)));

		// The imported files are named by the start timestamp, which must come out equal to BASE.
		assertTrue(new File(dir, BASE + ".gpx").exists());
		assertTrue(new File(dir, BASE + ".csv").exists());
		String[] fields = read(new File(dir, BASE + ".txt")).trim().split(",");
		assertEquals("Morning ride", fields[2]);
		// The first and last points are four minutes apart, so Duration is 00:04:00 and the end
		// timestamp in field 5 is BASE plus 240000 ms, 1714547040000.
		assertEquals("00:04:00", fields[3]);
		assertEquals(BASE, fields[4]);
		assertEquals("1714547040000", fields[5]);
		// Start latitude is written with trailing zeros dropped, -23.5000 becoming -23.5.
		assertEquals("-23.5", fields[6]);
		assertTrue(Float.parseFloat(fields[10]) > 1000);
		assertTrue(app.database.getStartTimes().contains(BASE));
		Intent view = shadowOf(importer).getNextStartedActivity();
		assertEquals(ViewMap.class.getName(), view.getComponent().getClassName());
		assertEquals(new File(dir, BASE).getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FileBrowserFragment page = new FileBrowserFragment();
		// commitNow attaches the fragment at once, so its adapter can be read on the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		assertEquals(BASE + ".gpx", ((FileEntry) page.getListAdapter().getItem(0)).getTitle());
		clickRow(page.getListView(), BASE + ".gpx");
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(file_operations.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getData().getPath().endsWith(BASE + ".gpx"));
	}

	@Test
	public void uploadReachesTheServerAndLeavesTheMarker() throws Exception {
		// StandIn.start() comes before the upload so StandIn.storedFile can then return the bytes
		// held for runner1.
		StandIn.start();
		setNetwork(true);
		// The checker is installed after setNetwork(true), so it is in place before UploadToServer
		// is built.
		AppGlobalVariables.internetChecker = new InternetChecker(app);
		File gpx = saveWorkout(BASE, SUMMARY);
		UploadToServer upload = Robolectric.buildActivity(UploadToServer.class,
				new Intent(app, UploadToServer.class).setData(Uri.fromFile(gpx))).setup().get();
		// UploadToServer does its work during setup: the result code, the .upload marker beside
		// the gpx and the stored bytes are checked right after.
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		assertTrue(new File(gpx.getPath() + ".upload").exists());
		assertArrayEquals(Files.readAllBytes(gpx.toPath()), StandIn.storedFile("runner1", BASE + ".gpx"));

		// Sync sends the summary, image, track and url files off the screen's thread; the missing
		// image is skipped
		final List<Thread> checks = new CopyOnWriteArrayList<Thread>();
		// Subclass records the thread of each connection check so the test can tell where Sync
		// ran.
		AppGlobalVariables.internetChecker = new InternetChecker(app) {
			@Override
			public boolean checkConnection() {
				checks.add(Thread.currentThread());
				return super.checkConnection();
			}
		};
		// Cleared so only checks made from here on are counted.
		checks.clear();
		file_operations ops = openOperations(gpx);
		clickRow(ops.getListView(), "Sync");
		// Sync runs off the main thread, so the test polls until the url marker shows up.
		StandInSupport.waitFor(() -> new File(dir, BASE + ".url.upload").exists());
		assertNotSame(Thread.currentThread(), checks.get(0));
		assertTrue(new File(dir, BASE + ".txt.upload").exists());
		assertTrue(new File(dir, BASE + ".url.upload").exists());
		// saveWorkout writes no .jpeg, so no marker may appear for it.
		assertFalse(new File(dir, BASE + ".jpeg.upload").exists());
		// The stored summary must match the .txt byte for byte, trailing newline included.
		assertEquals(SUMMARY + "\n", new String(StandIn.storedFile("runner1", BASE + ".txt"), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadIsStartedOnlyWithoutMarkerAndWithConnection() throws Exception {
		setNetwork(false);
		AppGlobalVariables.internetChecker = new InternetChecker(app);
		File gpx = saveWorkout(BASE, SUMMARY);
		file_operations ops = openOperations(gpx);

		// The flag is set directly, so View Route sees a connection although the active network is
		// absent.
		AppGlobalVariables.internetChecker.connected = true;
		clickRow(ops.getListView(), "View Route");
		// started activities come back newest first
		Intent viewer = shadowOf(ops).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The viewer URL names the track under workouts/runner1/.
		assertTrue(viewer.getDataString(), viewer.getDataString().endsWith("file=workouts/runner1/" + BASE + ".gpx"));
		Intent upload = shadowOf(ops).getNextStartedActivity();
		assertEquals(UploadToServer.class.getName(), upload.getComponent().getClassName());
		assertEquals(gpx.getPath(), upload.getData().getPath());

		// An empty marker file is enough: its existence alone stops another upload.
		write(new File(gpx.getPath() + ".upload"), "");
		clickRow(ops.getListView(), "View Route");
		assertEquals(Intent.ACTION_VIEW, shadowOf(ops).getNextStartedActivity().getAction());
		// Only the viewer was started this time; no UploadToServer intent follows it.
		assertNull(shadowOf(ops).getNextStartedActivity());

		new File(gpx.getPath() + ".upload").delete();
		AppGlobalVariables.internetChecker.connected = false;
		clickRow(ops.getListView(), "View Route");
		assertEquals(Intent.ACTION_VIEW, shadowOf(ops).getNextStartedActivity().getAction());
		assertNull(shadowOf(ops).getNextStartedActivity());

		// without the network UploadToServer sends nothing and leaves no marker
		UploadToServer offline = Robolectric.buildActivity(UploadToServer.class,
				new Intent(app, UploadToServer.class).setData(Uri.fromFile(gpx))).setup().get();
		// Here both the flag and the active network say offline.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
		assertFalse(new File(gpx.getPath() + ".upload").exists());
		assertEquals("Internet Not Available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void browserListsFoldersThenGpxFilesByNameWithParentFirst() throws Exception {
		File root = dir;
		// Folder b_old holds one file and A_new stays empty; the loose files mix gpx names in
		// different case with non-gpx files and a marker.
		write(new File(root, "b_old/1.gpx"), "<gpx/>");
		new File(root, "A_new").mkdirs();
		for (String name : new String[] { "c.gpx", "B.gpx", "a.gpx", "a.gpx.upload", "notes.txt", "a.csv" })
			write(new File(root, name), "x");

		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();
		WorkoutListAdapter list = (WorkoutListAdapter) browser.getListAdapter();
		// Parent first, then folders, then gpx files, each group sorted without regard to case;
		// notes.txt, a.csv and the a.gpx.upload marker are left out.
		assertEquals(List.of("..", "A_new", "b_old", "a.gpx", "B.gpx", "c.gpx"), titles(list));
		assertEquals(root.getParent(), list.getEntry(0).getPath());
		assertEquals("0 items", list.getEntry(1).getSubtitle());
		assertEquals("1 item", list.getEntry(2).getSubtitle());
		// Each loose file holds the single byte "x", so the size reads in singular.
		assertEquals("1 Byte", list.getEntry(3).getSubtitle());

		clickRow(browser.getListView(), "b_old");
		list = (WorkoutListAdapter) browser.getListAdapter();
		assertEquals(List.of("..", "1.gpx"), titles(list));
		// Inside a subfolder, .. points at that subfolder's parent, the starting folder.
		assertEquals(new File(root, "b_old").getParent(), list.getEntry(0).getPath());
		clickRow(browser.getListView(), "..");
		assertEquals(6, browser.getListAdapter().getCount());

		// a long press on a file returns it as well
		ListView view = browser.getListView();
		// Position 4 is B.gpx in the order checked above: .., A_new, b_old, a.gpx, B.gpx.
		view.getOnItemLongClickListener().onItemLongClick(view, null, 4, 4);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(new File(root, "B.gpx").getPath(), shadowOf(browser).getResultIntent().getData().getPath());
	}

	@Test
	public void detailsLabelsTheSummaryFieldsAndAddsTheLapTable() throws Exception {
		// A description with <, > and & checks that the details page escapes HTML.
		File gpx = saveWorkout(BASE, SUMMARY.replace("Morning run", "5k <fast> & easy"));
		file_operations ops = openOperations(gpx);
		// the host's cookie store decodes whatever it is asked about; a device answers null for
		// the html text the details dialog passes
		ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
			@Override
			public String getCookie(String url) {
				return url.startsWith("http") ? super.getCookie(url) : null;
			}
		});
		clickRow(ops.getListView(), "Details");

		WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// Each label cell is followed by this value cell markup, so label and value are matched as
		// one pair.
		String cell = "</td><td valign=\"top\" nowrap=\"nowrap\">";
		String[] labels = { "Start", "Type", "Description", "Duration", "Timestamp Start", "Timestamp End",
				"Lat Start", "Long Start", "Lat End", "Long End", "Distance" };
		// Expected values are the summary fields with the same escaping the page applies.
		String[] values = SUMMARY.replace("Morning run", "5k &lt;fast&gt; &amp; easy").split(",");
		for (int i = 0; i < labels.length; i++)
			assertTrue(labels[i], html.contains(">" + labels[i] + cell + values[i] + "</td></tr>"));
		// The lap table from the .html file is appended unchanged.
		assertTrue(html.contains("<tr><td>1</td><td>00:05:00</td></tr>"));
	}
}
