/*
 * Tests UserSettingActivityOri. setUp registers media info for the default ringtone, which the
 * screen shows by title, and zeroes AutoLapTime in WorkoutSettings before building the screen.
 * click() finds a preference's row in the root adapter and calls onItemClick, so the preference
 * behaves as if tapped. One test picks a GpsDistance entry and checks the global interval, the
 * stored string and that the service flags are disabled. The other opens the auto lap picker, sets
 * 2 min 5 s, and checks the preferences, the enabled flag and the refreshed summary.
 */
package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.NumberPicker;

import net.simonvt.numberpicker.WorkoutSettings;
import net.simonvt.numberpicker.numberpickerdialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings screen: a value chosen there reaches AppGlobalVariables through its listeners, and
 * the auto lap time is set with the picker and shown again.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class UserSettingActivityOriTest {

	UserSettingActivityOri screen;
	PreferenceFragment fragment;

	@Before
	public void setUp() {
		// the device's default ringtone, which the screen shows by title
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Zero minutes and seconds make the auto lap summary start at "[00:00]".
		WorkoutSettings.minutes.put("AutoLapTime", 0);
		WorkoutSettings.seconds.put("AutoLapTime", 0);
		screen = Robolectric.buildActivity(UserSettingActivityOri.class).setup().get();
		// Runs the fragment transaction so the PreferenceFragment is attached before it is looked
		// up.
		ShadowLooper.idleMainLooper();
		fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the preference as a user would: through the list the screen shows. */
	private void click(String key) {
		PreferenceScreen root = fragment.getPreferenceScreen();
		// Scans every adapter row; only a Preference whose key matches is tapped, then the method
		// returns.
		for (int position = 0; position < root.getRootAdapter().getCount(); position++) {
			Object item = root.getRootAdapter().getItem(position);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				root.onItemClick(null, null, position, 0);
				return;
			}
		}
		// A key on no row fails the test at once.
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void gpsDistancePickedInTheListReachesTheGlobals() {
		ListPreference gpsDistance = (ListPreference) fragment.findPreference("GpsDistance");
		CharSequence[] values = gpsDistance.getEntryValues();
		// Takes the last entry; the assertions derive from the values array, so any entry would
		// do.
		int choice = values.length - 1;
		click("GpsDistance");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(choice);
		// the tap closes the list, as on a device
		dialog.dismiss();
		ShadowLooper.idleMainLooper();

		// The chosen string, parsed as a long, lands in AppGlobalVariables.gpsDistanceInterval.
		assertEquals(Long.parseLong(values[choice].toString()), AppGlobalVariables.gpsDistanceInterval);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(values[choice].toString(), prefs.getString("GpsDistance", null));
		// the service flags are only shown
		assertFalse(fragment.findPreference("prefGarminOk").isEnabled());
		assertFalse(fragment.findPreference("prefStravaOk").isEnabled());
	}

	@Test
	public void autoLapTimeIsPickedAndItsSummaryShowsTheNewTime() {
		Preference autoLap = fragment.findPreference("prefAutoLapTime");
		assertEquals("[00:00]", autoLap.getSummary().toString());
		click("prefAutoLapTime");
		// Tapping the auto lap preference starts the picker with type "AutoLapTime".
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(numberpickerdialog.class.getName(), started.getComponent().getClassName());
		assertEquals("AutoLapTime", started.getStringExtra("type"));

		numberpickerdialog picker = Robolectric.buildActivity(numberpickerdialog.class, started).setup().get();
		((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(2);
		((NumberPicker) picker.findViewById(R.id.numberPicker2)).setValue(5);
		// No result is passed back to the screen, yet the stored strings, the enabled flag and the
		// summary all change after OK.
		picker.findViewById(R.id.pickerOk).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("2", prefs.getString("prefAutoMin", null));
		assertEquals("5", prefs.getString("prefAutoSec", null));
		assertTrue(WorkoutSettings.enabled.get("AutoLapTime"));
		// Minutes and seconds are shown with two digits each, inside brackets.
		assertEquals("[02:05]", autoLap.getSummary().toString());
	}
}
