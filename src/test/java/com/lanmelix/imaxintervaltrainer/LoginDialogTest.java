/*
 * Each test presses a connect handler on an online main screen, fills the login dialog's two text
 * fields, confirms it and idles the main looper so the sign-in's queued work is done before the
 * default preferences are read. A sign-in that is accepted sets the service's flag and stores the
 * account and the returned user id. A refused one leaves each flag false, yet the typed
 * credentials are still stored.
 */
package com.lanmelix.imaxintervaltrainer;

import static com.lanmelix.StandInSupport.PASSWORD;
import static com.lanmelix.StandInSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmelix.AppTestRunner;
import com.lanmelix.StandInSupport;
import com.lanmelix.slidingmenu.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/**
 * Connecting Runtastic, Endomondo and Garmin: LoginDialog asks for the user and password, stores
 * them, signs in through WebClient, EndomondoClient or GarminSession and sets the service's flag
 * and user id.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginDialogTest {

	private MainActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		activity = StandInSupport.onlineMainScreen();
		// Every assertion reads this default preferences store of the application context.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	}

	/** Fills the dialog the button opened and confirms it. */
	private static void signIn(Runnable button, String user, String password) {
		button.run();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The form is taken by position: child 0 must be the user field and child 1 the password
		// field, so reordering the dialog's fields breaks these casts and entries.
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(user);
		((EditText) form.getChildAt(1)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without idling, the sign-in's queued work could still be pending when the assertions
		// read the preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInStoresAccountAndUserId() {
		// The expected id comes from StandIn for the same user, so all three services must store
		// this one id.
		String id = StandIn.userId(USER);
		signIn(() -> activity.connect_runtastic(null), USER, PASSWORD);
		assertTrue(prefs.getBoolean("prefRuntasticOk", false));
		assertEquals(id, prefs.getString("runtasticuser", ""));
		assertEquals(USER, prefs.getString("runUser", ""));

		signIn(() -> activity.connect_endomondo(null), USER, PASSWORD);
		assertTrue(prefs.getBoolean("prefEndomondoOk", false));
		assertEquals(id, prefs.getString("endomondouser", ""));
		assertEquals(PASSWORD, prefs.getString("endoPass", ""));

		// This service also sets the global garminOk flag besides its preference.
		signIn(() -> activity._conn_garmin(null), USER, PASSWORD);
		assertTrue(prefs.getBoolean("prefGarminOk", false));
		assertTrue(AppGlobalVariables.garminOk);
		assertEquals(USER, prefs.getString("garminUser", ""));
	}

	@Test
	public void refusedSignInLeavesServiceOff() {
		signIn(() -> activity.connect_runtastic(null), USER, "wrong");
		signIn(() -> activity.connect_endomondo(null), USER, "wrong");
		signIn(() -> activity._conn_garmin(null), USER, "wrong");
		// The default is true, so these checks pass only if each flag was actually written as
		// false, not merely left absent.
		assertFalse(prefs.getBoolean("prefRuntasticOk", true));
		assertFalse(prefs.getBoolean("prefEndomondoOk", true));
		assertFalse(prefs.getBoolean("prefGarminOk", true));
		// A refused sign-in never writes the user id key.
		assertFalse(prefs.contains("runtasticuser"));
		// The password is stored even though the sign-in was refused.
		assertEquals("wrong", prefs.getString("garminPass", ""));
	}
}
