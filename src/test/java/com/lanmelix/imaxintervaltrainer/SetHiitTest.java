/*
 * Tests for SetHiit, driven under Robolectric. setUp seeds the static WorkoutSettings maps and the
 * prefLaps preference, then builds the screen. pick() clicks a button, checks which picker
 * activity it starts, runs that picker with the same intent and chosen values, presses OK, and
 * hands the picker's result back to SetHiit. Each test then checks three things: the default
 * preferences, the WorkoutSettings maps, and the summary TextViews. The maps are static and
 * outlive each test, so setUp clears them before seeding.
 */
package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.simonvt.numberpicker.WorkoutSettings;
import net.simonvt.numberpicker.numberpickerdialog;
import net.simonvt.numberpicker.numberpickerdialog1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The workout set-up screen: each button opens a picker, the picker stores the values and the
 * summaries show them again on return.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class SetHiitTest {

	/**
	 * The app's default preferences, the same store the screens write; the tests read stored
	 * values back from here.
	 */
	SharedPreferences prefs;
	SetHiit screen;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// the values the workout screens load before they open SetHiit
		WorkoutSettings.minutes.clear();
		WorkoutSettings.seconds.clear();
		WorkoutSettings.enabled.clear();
		// The four timed settings each start at 1 min 0 s, so their summaries read "01:00" before
		// any pick.
		for (String key : new String[] { "WarmUp", "CoolDown", "LapTime", "Int" }) {
			WorkoutSettings.minutes.put(key, 1);
			WorkoutSettings.seconds.put(key, 0);
		}
		// The lap count is kept in the minutes map under "Laps", matching the prefLaps string
		// committed next, so the laps summary starts at "02".
		WorkoutSettings.minutes.put("Laps", 2);
		// commit() writes synchronously, so the value is in place before the activity below reads
		// it during setup.
		prefs.edit().putString("prefLaps", "2").commit();
		// setup() runs create, start and resume, so the summary views are filled before any test
		// reads them.
		screen = Robolectric.buildActivity(SetHiit.class).setup().get();
	}

	/** Clicks a button on the screen, runs the picker it opens with the values and returns to it. */
	private ShadowActivity.IntentForResult pick(int buttonId, Class<? extends Activity> pickerClass, int... values) {
		screen.findViewById(buttonId).performClick();
		// The click calls startActivityForResult; this pops that request so its intent can be
		// checked and reused.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(pickerClass.getName(), started.intent.getComponent().getClassName());
		// Building the picker from the started intent gives it the same extras, such as "type",
		// which name the setting it edits.
		Activity picker = Robolectric.buildActivity(pickerClass, started.intent).setup().get();
		((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(values[0]);
		// Single-value pickers such as numberpickerdialog1 for laps take one value, so the second
		// wheel is only set when two values are given.
		if (values.length > 1)
			((NumberPicker) picker.findViewById(R.id.numberPicker2)).setValue(values[1]);
		picker.findViewById(R.id.pickerOk).performClick();
		// Pressing OK must finish the picker; otherwise no result would be ready for SetHiit.
		assertTrue(picker.isFinishing());
		// Robolectric does not return results by itself; this passes the picker's result code and
		// intent to SetHiit so it can update its summaries.
		shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return started;
	}

	private String summary(int id) {
		// Reads the summary TextView as plain text.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void warmUpPickIsStoredAndShownAgain() {
		assertEquals("01:00", summary(R.id.resumo2));
		// Picks 5 min 3 s for the warm-up, which becomes "05:03" below.
		ShadowActivity.IntentForResult started = pick(R.id.imageButton1, numberpickerdialog.class, 5, 3);

		assertEquals("WarmUp", started.intent.getStringExtra("type"));
		assertEquals("5", prefs.getString("WarmUpMin", null));
		assertEquals("3", prefs.getString("WarmUpSec", null));
		assertEquals(5, (int) WorkoutSettings.minutes.get("WarmUp"));
		assertEquals(3, (int) WorkoutSettings.seconds.get("WarmUp"));
		assertTrue(WorkoutSettings.enabled.get("WarmUp"));
		// two digits each, and the other summaries stay as they were
		assertEquals("05:03", summary(R.id.resumo2));
		assertEquals("01:00", summary(R.id.resumo3));

		// lap time goes to its own preference keys
		pick(R.id.imageButton3, numberpickerdialog.class, 12, 45);
		assertEquals("12", prefs.getString("prefMin", null));
		assertEquals("45", prefs.getString("prefSec", null));
		assertEquals("12:45", summary(R.id.resumo4));
	}

	@Test
	public void zeroLapsIsStoredAsZeroAndCountedAsOneWithTheFlagSet() {
		assertEquals("02", summary(R.id.resumo5));
		// The laps picker takes one value; 0 is the edge case under test.
		ShadowActivity.IntentForResult started = pick(R.id.imageButton4, numberpickerdialog1.class, 0);

		assertEquals("prefLaps", started.intent.getStringExtra("n1"));
		// The string "0" is stored as picked, yet the count in WorkoutSettings becomes 1 and the
		// summary shows "01".
		assertEquals("0", prefs.getString("prefLaps", null));
		assertEquals(1, (int) WorkoutSettings.minutes.get("Laps"));
		assertTrue(WorkoutSettings.enabled.get("Laps"));
		assertEquals("01", summary(R.id.resumo5));
	}

	@Test
	public void intervalFlagFollowsThePickedTime() {
		// A time of 0:00 leaves the interval flag off while still storing and showing zeros.
		pick(R.id.imageButton5, numberpickerdialog.class, 0, 0);
		assertFalse(WorkoutSettings.enabled.get("Int"));
		assertEquals("0", prefs.getString("prefIntMin", null));
		assertEquals("00:00", summary(R.id.resumo6));

		// A non-zero time such as 0:30 turns the flag on again.
		pick(R.id.imageButton5, numberpickerdialog.class, 0, 30);
		assertTrue(WorkoutSettings.enabled.get("Int"));
		assertEquals("30", prefs.getString("prefIntSec", null));
		assertEquals("00:30", summary(R.id.resumo6));
	}

	@Test
	public void exercisePickedFromTheListIsStoredAndShown() {
		// the "Change" button beside the exercise summary calls set_workout_type
		android.view.ViewGroup row = (android.view.ViewGroup) screen.findViewById(R.id.resumo1).getParent();
		// The button is the last child of the row that holds the exercise summary.
		row.getChildAt(row.getChildCount() - 1).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SetWorkoutTypeNew.class.getName(), started.intent.getComponent().getClassName());
		SetWorkoutTypeNew list = Robolectric.buildActivity(SetWorkoutTypeNew.class, started.intent).setup().get();
		ListView listView = list.getListView();
		// The ListView needs its item views created before performItemClick can tap one.
		shadowOf(listView).populateItems();
		// The index is looked up in the TriValues array, so the test does not depend on the list's
		// order.
		int swim = java.util.Arrays.asList(screen.getResources().getStringArray(R.array.TriValues)).indexOf("Swim");
		shadowOf(listView).performItemClick(swim);

		assertTrue(list.isFinishing());
		assertEquals("Swim", prefs.getString("prefExercise", null));
		assertEquals("Swim", AppGlobalVariables.exercise);
		// The list returns no data; even after a cancelled result, the summary below reads "Swim".
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Swim", summary(R.id.resumo1));
	}
}
