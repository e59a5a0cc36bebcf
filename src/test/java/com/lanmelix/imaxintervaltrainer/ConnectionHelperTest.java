package com.lanmelix.imaxintervaltrainer;

import static com.lanmelix.StandInSupport.PASSWORD;
import static com.lanmelix.StandInSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanmelix.AppTestRunner;
import com.lanmelix.StandInSupport;
import com.lanmelix.slidingmenu.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Connecting a service from the connections page: the authorisation page opens in
 * ConnectionHelper's web dialog, the user authorises there, and closing the dialog fetches the
 * token the app's server keeps for the app user (TokenFetchTask) and stores it.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionHelperTest {

	private MainActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		activity = StandInSupport.onlineMainScreen();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	}

	/** Opens the web dialog through the button handler. */
	private AlertDialog open(Runnable button) {
		button.run();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static final Logger connections = Logger.getLogger("org.apache.http.impl.conn");

	/** The routes the app's HTTP client takes from now on ("{s}->https://host:443"), as it logs them. */
	static List<String> routes() {
		List<String> routes = new CopyOnWriteArrayList<String>();
		connections.setLevel(Level.FINE);
		connections.addHandler(new Handler() {
			public void publish(LogRecord r) {
				if (r.getMessage().startsWith("Get connection for route "))
					routes.add(r.getMessage().substring(25));
			}
			public void flush() {}
			public void close() {}
		});
		return routes;
	}

	@Test
	public void connectStravaStoresTheToken() throws Exception {
		AlertDialog dialog = open(() -> activity.connect_strava(null));
		String back = StandInSupport.authorize(StandInSupport.pageOf(dialog), USER, PASSWORD);
		assertTrue(back, back.startsWith("https://www.fitnessapp.example/apps/token_exchange.php?state="
				+ AppGlobalVariables.username + "&code="));
		assertEquals(200, StandInSupport.load(back));

		List<String> routes = routes();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StandInSupport.waitFor(() -> prefs.getBoolean("prefStravaOk", false));
		// the token file came over https only
		assertTrue(routes.toString(), routes.toString().contains("https://tokenserver.example:443"));
		assertFalse(routes.toString(), routes.toString().contains("http://tokenserver.example"));

		String token = prefs.getString("prefStravaToken", "");
		assertEquals(40, token.length());
		assertEquals(token, AppGlobalVariables.stravaToken);
	}

	/** Runkeeper's token has 32 characters and Strava's 40; anything else leaves the service unset. */
	@Test
	public void tokenLengthChecks() throws Exception {
		AlertDialog dialog = open(() -> activity.connect_runkeeper(null));
		assertEquals(200, StandInSupport.load(StandInSupport.authorize(StandInSupport.pageOf(dialog), USER, PASSWORD)));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StandInSupport.waitFor(() -> prefs.getBoolean("prefRunkeeperOk", false));
		assertEquals(32, prefs.getString("prefRunkeeperToken", "").length());

		// A code the service never gave: the exchange fails and the app user's token file holds
		// the service's error answer instead of a token.
		dialog = open(() -> activity.connect_strava(null));
		assertEquals(400, StandInSupport.load("https://www.fitnessapp.example/apps/token_exchange.php?state="
				+ AppGlobalVariables.username + "&code=0123"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StandInSupport.waitFor(() -> prefs.contains("prefStravaToken"));
		assertEquals("unset", prefs.getString("prefStravaToken", ""));
		assertFalse(prefs.getBoolean("prefStravaOk", true));
	}
}
