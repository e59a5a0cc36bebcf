/*
 * Drives MainActivity from the launcher intent through its drawer, the trainer page buttons, the
 * row counters, the permission request and the options menu. launch builds the activity and drains
 * the intents that onCreate started, so each test sees only what its own clicks start. open clicks
 * a drawer row, and page returns the fragment that then fills the frame container. clickAll
 * presses every button of the current page and collects the class name or data URI of each
 * activity started. Each step idles the main looper so posted work finishes before the asserts.
 */
package com.lanmelix.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelix.imaxintervaltrainer.AppGlobalVariables;
import com.lanmelix.imaxintervaltrainer.AppUtils;
import com.lanmelix.imaxintervaltrainer.FileBrowserFragment;
import com.lanmelix.imaxintervaltrainer.Hiit;
import com.lanmelix.imaxintervaltrainer.R;
import com.lanmelix.imaxintervaltrainer.Route;
import com.lanmelix.imaxintervaltrainer.Tempo;
import com.lanmelix.imaxintervaltrainer.UserSettingActivityOri;
import com.lanmelix.imaxintervaltrainer.WorkoutImport;
import com.lanmelix.slidingmenu.model.NavItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(com.lanmelix.AppTestRunner.class)
public class MainActivityTest {

	/**
	 * Starts MainActivity the way the home screen would, after checking that the package's
	 * launcher intent resolves to it.
	 */
	private MainActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher intent", launcher);
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// setup takes the activity through create, start and resume and makes it visible.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Idling runs what the lifecycle calls posted, so the first page is attached before a test
		// looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		// the permission requests of onCreate
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		// The started-activity queue is empty at this point: the loop above took every intent off
		// it.
		return activity;
	}

	private Fragment page(MainActivity activity) {
		// Gives null until a fragment has been added to the container.
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private void open(MainActivity activity, int position) {
		ListView menu = (ListView) activity.findViewById(R.id.list_slidermenu);
		// With a null view the click still reaches the list's item-click listener; position serves
		// as both position and id.
		menu.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the view tree depth first and adds each Button in child order; views that are neither
	 * a Button nor a ViewGroup are skipped.
	 */
	private static void collectButtons(View view, List<Button> buttons) {
		if (view instanceof Button) {
			buttons.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectButtons(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}

	private List<String> clickAll(MainActivity activity) {
		List<Button> buttons = new ArrayList<Button>();
		collectButtons(page(activity).getView(), buttons);
		List<String> started = new ArrayList<String>();
		for (Button button : buttons) {
			button.performClick();
			// Each click is idled and its intents drained before the next click, so started keeps
			// click order.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				// An implicit intent has no component, so its data URI, such as a market or web
				// address, is recorded instead.
				started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
			}
		}
		return started;
	}

	/** The launcher opens MainActivity on the trainer page, whose buttons open the three workouts. */
	@Test
	public void launcherOpensTrainerPageWithEightDrawerEntries() {
		MainActivity activity = launch();
		ListView menu = (ListView) activity.findViewById(R.id.list_slidermenu);
		// Eight adapter entries; the counters test checks positions 0 to 7 of this same list.
		assertEquals(8, menu.getAdapter().getCount());
		ContentFragment trainer = (ContentFragment) page(activity);
		// layoutId tells which layout the ContentFragment inflated; trainer_main is the page shown
		// at launch.
		assertEquals(R.layout.trainer_main, trainer.layoutId);
		assertEquals(activity.getResources().getStringArray(R.array.nav_drawer_items)[0], activity.getSupportActionBar().getTitle());

		// Every button is pressed, so an extra button only adds to started; the test needs just
		// the three workout screens to be in it.
		List<String> started = clickAll(activity);
		assertTrue(started.toString(), started.contains(Route.class.getName()));
		assertTrue(started.toString(), started.contains(Hiit.class.getName()));
		assertTrue(started.toString(), started.contains(Tempo.class.getName()));
	}

	/** Each drawer entry shows its own page; the import page starts WorkoutImport. */
	@Test
	public void drawerEntriesOpenTheirPages() {
		MainActivity activity = launch();
		String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);

		open(activity, 1);
		assertTrue(page(activity) instanceof FileBrowserFragment);
		assertEquals(titles[1], activity.getSupportActionBar().getTitle());

		open(activity, 2);
		// Row 2 leaves the page as it is and starts WorkoutImport, which is read from the next
		// started intent.
		assertEquals(WorkoutImport.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		open(activity, 3);
		assertEquals(R.layout.conn_main, ((ContentFragment) page(activity)).layoutId);
		open(activity, 4);
		assertEquals(R.layout.apps_main, ((ContentFragment) page(activity)).layoutId);

		// help: the raw page's text
		open(activity, 5);
		TextView blank = (TextView) page(activity).getView().findViewById(R.id.blank);
		String help = AppUtils.readRawResource(activity, R.raw.help);
		assertTrue(help.length() > 0);
		// The page renders the raw help resource as HTML, so the expected text is Html.fromHtml of
		// the same string and not the raw markup.
		assertEquals(Html.fromHtml(help, Html.FROM_HTML_MODE_LEGACY).toString(), blank.getText().toString());
		assertEquals(titles[5], activity.getSupportActionBar().getTitle());

		open(activity, 7);
		View user = page(activity).getView();
		// Each label of the user page is a fixed prefix followed by an app global or the default
		// time zone id.
		assertEquals("Country:" + AppGlobalVariables.countryCode, ((TextView) user.findViewById(R.id.country)).getText().toString());
		assertEquals("Timezone:" + TimeZone.getDefault().getID(), ((TextView) user.findViewById(R.id.tz)).getText().toString());
		assertEquals("IMEI:" + AppGlobalVariables.deviceId, ((TextView) user.findViewById(R.id.imei)).getText().toString());
	}

	/** Counters: fixed texts, the saved workout count on entry 1, none on 2, 5 and 6. */
	@Test
	public void countersShowSavedWorkoutCount() {
		// The application is AppGlobalVariables; its database gets two workouts before launch so
		// that the drawer and the statistics are built from them.
		AppGlobalVariables app = (AppGlobalVariables) RuntimeEnvironment.getApplication();
		app.database.insertWorkout("x,Run,Run,00:10:00,1000,2000,1,2,3,4,500,0");
		app.database.insertWorkout("x,Ride,Ride,00:20:00,3000,4000,1,2,3,4,900,0");
		MainActivity activity = launch();
		ListView menu = (ListView) activity.findViewById(R.id.list_slidermenu);
		// Expected counter for each row, where null means hidden. Row 1 expects "2", the two
		// workouts inserted above.
		String[] counters = {"3", "2", null, "6", "8", null, null, "+"};
		for (int i = 0; i < 8; i++) {
			NavItem item = (NavItem) menu.getAdapter().getItem(i);
			assertEquals("entry " + i, counters[i] != null, item.isCounterVisible());
			if (counters[i] != null) {
				assertEquals("entry " + i, counters[i], item.getCounterText());
			}
		}
		String userTitle = ((NavItem) menu.getAdapter().getItem(7)).getTitle();
		// The user row's title begins with the username and ends with the country code in upper
		// case.
		assertTrue(userTitle, userTitle.endsWith(AppGlobalVariables.countryCode.toUpperCase()));
		assertTrue(userTitle, userTitle.startsWith(AppGlobalVariables.username));

		// the user page's statistics count the workouts per type
		open(activity, 7);
		WebView statistics = (WebView) page(activity).getView().findViewById(R.id.statistics);
		// This is the HTML the page passed to loadDataWithBaseURL. One Run, one Ride and no Swim
		// match the two inserts.
		String html = shadowOf(statistics).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Total Run workouts:1") && html.contains("Total Ride workouts:1") && html.contains("Total Swim workouts:0"));
	}

	/** First launch: phone state, storage and location are asked in one request, none of it cancelled. */
	@Test
	public void firstLaunchAsksAllPermissionsInOneRequest() {
		MainActivity activity = launch();
		// Only the latest request is read, so finding all five permissions in it shows that they
		// were asked for together.
		List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.toString(), asked.containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)));
		assertFalse(ShadowToast.showedToast("Permission denied to read your External storage"));
	}

	/** On a short screen the drawer scrolls: each row that comes in shows its own counter. */
	@Test
	@Config(qualifiers = "land")
	public void drawerRowsShowTheirCountersAfterScrolling() {
		// The land qualifier gives a short screen, so the eight rows do not all fit and the list
		// has to scroll.
		MainActivity activity = launch();
		ListView menu = (ListView) activity.findViewById(R.id.list_slidermenu);
		// the user scrolls the drawer to its end and back: rows scrolled off are reused for the rows that come in
		int row = menu.getChildAt(0).getHeight();
		for (int step = 0; step < 8; step++) {
			menu.scrollListBy(step < 4 ? row : -row);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, menu.getFirstVisiblePosition());
		// Only the rows on screen are children; with the first visible position at 0, child i
		// shows adapter item i.
		for (int i = 0; i < menu.getChildCount(); i++) {
			NavItem item = (NavItem) menu.getAdapter().getItem(i);
			View counter = menu.getChildAt(i).findViewById(R.id.counter);
			// A row that was reused must take its counter visibility, VISIBLE or GONE, from its
			// own item and not from the row it showed before.
			assertEquals(item.getTitle(), item.isCounterVisible() ? View.VISIBLE : View.GONE, counter.getVisibility());
		}
	}

	/** checkInternet: the app server's ping lets a handler on; without a network they stop at "Internet Not Available". */
	@Test
	public void handlersGoOnlineOnlyWithTheServerReachable() throws Exception {
		// Started before launch, so the app's server ping is answered while the network is still
		// up.
		standin.StandIn.start();
		MainActivity activity = launch();
		// With a null view, _strava opens the training page as a view intent.
		activity._strava(null);
		assertEquals("http://www.strava.com/athlete/training", shadowOf(activity).getNextStartedActivity().getDataString());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity check fail before anything is requested.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		open(activity, 4);
		List<String> started = clickAll(activity);
		// No apps-page button gets past the check, so no activity is started.
		assertTrue(started.toString(), started.isEmpty());
		assertEquals("Internet Not Available", ShadowToast.getTextOfLatestToast());
		assertFalse(AppGlobalVariables.internetChecker.connected);
	}

	/** Menu: settings opens the settings screen, about shows its page, updates asks the market. */
	@Test
	public void menuItemsOpenWhatTheyName() {
		MainActivity activity = launch();
		// clickMenuItem goes through the activity's options-item handling for that id.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(UserSettingActivityOri.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menu_settings2);
		// The about page comes in through a fragment change, so the looper is idled before page is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ContentFragment about = (ContentFragment) page(activity);
		assertEquals(R.layout.fragment_blank, about.layoutId);
		assertTrue(((TextView) about.getView().findViewById(R.id.blank)).getText().length() > 0);

		shadowOf(activity).clickMenuItem(R.id.checkforupdates);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.lanmelix.imaxintervaltrainer", market.getDataString());
		// The update item starts only the market intent.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
