package com.lanmelix.imaxintervaltrainer;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import net.simonvt.numberpicker.WorkoutSettings;

/**
 * Preference screen for the exercise type; it uses a fragment when the platform has one and
 * otherwise loads the preferences straight into the activity.
 */
public class SetWorkoutType extends PreferenceActivity {
    @SuppressWarnings("deprecation")
	private static int preferencesResId = R.xml.trivalues;

    /**
     * Path without fragments; it has to match what WorkoutTypeFragment sets up.
     */
    protected void setupPreferences() {
        addPreferencesFromResource(preferencesResId);
        // Show the stored exercise as summary and keep it updated when the user changes the list.
        ListPreference exerciseListPreference = (ListPreference) findPreference("prefExercise");
        // The summary comes from WorkoutSettings.exercise, not from the stored preference, so the two can differ until
        // the user picks a value.
        exerciseListPreference.setSummary(WorkoutSettings.exercise);
        exerciseListPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Set the summary text to whatever value the user set the preference to.
                        preference.setSummary(newValue.toString());
                        // WorkoutSettings.exercise is kept in step with the stored value so summaries shown later match
                        // the new choice.
                        WorkoutSettings.exercise = newValue.toString();

                         // Return true to tell the system to update the value of the preference.
                        return true;

            }
        });
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void setupFragment() {
    	getFragmentManager().beginTransaction().replace(android.R.id.content, 
    			new WorkoutTypeFragment()).commit();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Use the fragment API when the platform provides it
    	try {
			// Reflection checks whether getFragmentManager exists; if it doesn't,
			// NoSuchMethodException sends control to setupPreferences.
			getClass().getMethod("getFragmentManager");
			setupFragment();
		} catch(NoSuchMethodException e) {
			setupPreferences();
		}
    }
	/**
	 * Static, so the system can recreate the fragment without an outer activity instance.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class WorkoutTypeFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	addPreferencesFromResource(preferencesResId);
            ListPreference exerciseListPreference = (ListPreference) findPreference("prefExercise");
            exerciseListPreference.setSummary(WorkoutSettings.exercise);
            exerciseListPreference
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Set the summary text to whatever value the user set the preference to.
                            preference.setSummary(newValue.toString());
                            WorkoutSettings.exercise = newValue.toString();

                             // Return true to tell the system to update the value of the preference.
                            return true;
                }
            });
		}
	}

}
