/*
 * Builds SetWorkoutType and finds its PreferenceFragment. It opens the prefExercise ListPreference
 * through the root screen's adapter, as a tap on its row would, and picks "Walk" in the dialog
 * that appears. The test then checks the static WorkoutSettings.exercise, the preference summary
 * and the stored string.
 */
package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import net.simonvt.numberpicker.WorkoutSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The exercise type preference screen: a type chosen in its list is stored and kept in WorkoutSettings.exercise.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class SetWorkoutTypeTest {

	@Test
	public void exerciseChosenInTheListIsStoredAndShown() {
		SetWorkoutType screen = Robolectric.buildActivity(SetWorkoutType.class).setup().get();
		// Runs the pending fragment transaction so the fragment can be found in
		// android.R.id.content.
		ShadowLooper.idleMainLooper();
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference exercise = (ListPreference) fragment.findPreference("prefExercise");
		// The index of the value "Walk" in the entry values, used as the dialog row to tap.
		int walk = exercise.findIndexOfValue("Walk");

		PreferenceScreen root = fragment.getPreferenceScreen();
		// Scans the adapter for the row holding this exact preference object; onItemClick on that
		// position opens its list dialog.
		for (int position = 0; position < root.getRootAdapter().getCount(); position++)
			if (root.getRootAdapter().getItem(position) == exercise)
				root.onItemClick(null, null, position, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(walk);
		// the tap closes the list, as on a device
		dialog.dismiss();
		// Runs the messages posted by the tap and the dismissal before the assertions.
		ShadowLooper.idleMainLooper();

		assertEquals("Walk", WorkoutSettings.exercise);
		assertEquals("Walk", exercise.getSummary().toString());
		assertEquals("Walk", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("prefExercise", null));
	}
}
