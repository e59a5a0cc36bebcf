/*
 * Shows the app's settings screen from one preference XML. It uses a PreferenceFragment when the
 * activity exposes getFragmentManager, and the older PreferenceActivity calls otherwise. Both
 * setup paths wire the same listeners: GPS list choices are parsed into numeric fields of the
 * shared AppGlobalVariables instance, and account, exercise and distance choices are copied into
 * globals or into static fields of WorkoutSettings. Ringtone summaries are resolved through
 * RingtoneManager from stored URIs. State flows through static fields because the static nested
 * fragment has no reference to the activity. onCreate must fill globals and sharedPreferences
 * before either setup runs, and onDestroy unregisters the listener that setup registered.
 */
package com.lanmelix.imaxintervaltrainer;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Activity whose onCreate chooses between the fragment and the legacy setup; every field it reads
 * is static, so a second instance shares and overwrites the same values.
 */
public class UserSettingActivityOri extends PreferenceActivity
{
    /**
     * Static so the static SettingsFragment can load the same preference screen that
     * setupPreferences loads.
     */
    private static int preferencesResId = R.xml.preferences;
    /**
     * Default shared preferences of globals.appContext, assigned in onCreate; both setup paths
     * read stored ringtone URIs from it and register the summary listener on it, so it must be set
     * before either path runs.
     */
    static SharedPreferences sharedPreferences;
    /**
     * Scratch values reused for every ringtone lookup; each lookup overwrites them, so after setup
     * they hold the last ringtone resolved until a ringtone change listener replaces them.
     */
    static Ringtone ringtone;
    static Uri ringtoneUri;
    /**
     * Kept so onDestroy can unregister the exact object that setup registered; each setup
     * overwrites it, so only the most recently stored listener is unregistered there.
     */
    static SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener;
    /**
     * Singleton from AppGlobalVariables.getInstance(), set in onCreate; the GPS, username and
     * exercise listeners write into it, and its appContext backs the preference and ringtone
     * lookups.
     */
    static AppGlobalVariables globals;

    /**
     * Copies globals.accountNames into both the shown labels and the stored values, so the
     * persisted value is the account name itself; with no accounts both arrays are empty. It
     * returns the same preference so callers can wrap findPreference in it.
     */
    private static ListPreference setAccountEntries( ListPreference listPref) {
        // Collection.toArray with a presized array fills and returns that array; the two calls
        // build separate arrays holding the same names in the same order.
        CharSequence[] entries = globals.accountNames.toArray(new CharSequence[globals.accountNames.size()]);
        CharSequence[] entryValues =  globals.accountNames.toArray(new CharSequence[globals.accountNames.size()]);
        listPref.setEntries(entries);
        listPref.setEntryValues(entryValues);
        return listPref;
    }

    /**
     * Legacy path for platforms without getFragmentManager: loads the XML straight into the
     * activity and wires each preference. SettingsFragment.onCreate repeats this wiring, so a
     * change to one listener has to be made in both places.
     */
    protected void setupPreferences()
    {
        // Must run before any findPreference call, because the keys looked up below exist only
        // after the XML is loaded.
        addPreferencesFromResource(preferencesResId);
        {
            //GPS config
            final ListPreference gpsDistance = (ListPreference) findPreference("GpsDistance");
            gpsDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    // ListPreference passes its entry value as a String, which is parsed as a
                    // base-10 long: "25" sets gpsDistanceInterval to 25. A non-numeric entry
                    // throws NumberFormatException before true is returned, so no value is saved.
                    globals.gpsDistanceInterval = Long.valueOf(newValue.toString());
                    // Returning true lets the preference keep and persist the new value; false
                    // would reject the change.
                    return true;
                }
            });
            final ListPreference gpsTime = (ListPreference) findPreference("GpsTime");
            gpsTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    globals.gpsTimeInterval = Long.valueOf(newValue.toString());
                    return true;
                }
            });
            final ListPreference gpsAccuracy = (ListPreference) findPreference("GpsAccuracy");
            gpsAccuracy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    globals.gpsAccuracyThreshold = Long.valueOf(newValue.toString());
                    return true;
                }
            });
        }

        // Looked up here but configured further down, after the account list is set up.
        final Preference pdDistance = (Preference) findPreference("prefDistance");
        // Entries are filled once at setup so the list has choices before its first tap.
        final ListPreference lpUser = setAccountEntries((ListPreference)findPreference("prefUsername"));
        // The first summary is the plain globals.username, while the change listener below wraps
        // later values in brackets.
        lpUser.setSummary(globals.username);
        // Enabled explicitly on this path; the fragment path leaves whatever enabled state the XML
        // gives it.
        lpUser.setEnabled(true);
        lpUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Reloads entries from globals.accountNames on every tap so accounts added since
                // the screen opened are offered; returning false leaves the click unconsumed for
                // the framework's own handling.
                setAccountEntries(lpUser);
                return false;
            }
        });
        lpUser.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Picking the account "runner1" shows "[runner1]" and stores that same string in
                // globals.username.
                preference.setSummary("[" + newValue.toString() + "]");
                globals.username = newValue.toString();
                return true;
            }
        });

        // The six status entries below are disabled on every open, so they stay visible but cannot
        // be tapped or changed from this screen.
        final Preference prRuntasticOk = (Preference) findPreference("prefRuntasticOk");
        prRuntasticOk.setEnabled(false);

        final Preference prEndomondoOk = (Preference) findPreference("prefEndomondoOk");
        prEndomondoOk.setEnabled(false);

        final Preference prStravaOk = (Preference) findPreference("prefStravaOk");
        prStravaOk.setEnabled(false);

        final Preference prRunkeeperOk = (Preference) findPreference("prefRunkeeperOk");
        prRunkeeperOk.setEnabled(false);

        final Preference prMapmyrunOk = (Preference) findPreference("prefMapmyrunOk");
        prMapmyrunOk.setEnabled(false);

        final Preference prGarminOk = (Preference) findPreference("prefGarminOk");
        prGarminOk.setEnabled(false);

        // The summary reflects the value held in WorkoutSettings.distancePreference, not necessarily the stored preference.
        pdDistance.setSummary("["+net.simonvt.numberpicker.WorkoutSettings.distancePreference+"]");
        pdDistance.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                preference.setSummary("[" + newValue.toString() + "]");
                // Mirrors the chosen value into WorkoutSettings.distancePreference so code reading that field sees it at once.
                net.simonvt.numberpicker.WorkoutSettings.distancePreference = newValue.toString();
                return true;
            }
        });

        final Preference prAutoLapTime = (Preference) findPreference("prefAutoLapTime");
        // Minutes and seconds come from the WorkoutSettings maps under the key "AutoLapTime" and
        // are zero-padded by %02d: 5 minutes and 7 seconds shows "[05:07]". Both map values must
        // be integral numbers for %d to format them.
        prAutoLapTime.setSummary("["+String.format("%02d", net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime"))+":"+String.format("%02d",net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime"))+"]");
        prAutoLapTime.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Reads the current values from the WorkoutSettings.minutes and WorkoutSettings.seconds maps instead of newValue, so the
                // text may lag one change behind; the shared preference listener refreshes it
                // afterwards.
                prAutoLapTime.setSummary("["+String.format("%02d", net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime"))+":"+String.format("%02d",net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime"))+"]");
                return true;
            }
        });

        final ListPreference prExercise = (ListPreference) findPreference("prefExercise");
        // The legacy path seeds the summary from globals.exercise, while the fragment path uses
        // WorkoutSettings.exercise; both are written together on change so they stay equal.
        prExercise.setSummary("["+globals.exercise+"]");
        prExercise.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                preference.setSummary("[" + newValue.toString() + "]");
                globals.exercise = newValue.toString();
                net.simonvt.numberpicker.WorkoutSettings.exercise = newValue.toString();
                return true;
            }
        });

        // Each ringtone key falls back to the system default ringtone URI when nothing is stored,
        // so a fresh install shows the default ringtone's title.
        final Preference prRingtoneExercise = (Preference) findPreference("ringtonePrefExercise");
        ringtoneUri = Uri.parse(sharedPreferences.getString("ringtonePrefExercise", Settings.System.DEFAULT_RINGTONE_URI.toString()));
        // RingtoneManager resolves the URI with globals.appContext, and getTitle supplies the name
        // placed in brackets as the summary.
        ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
        prRingtoneExercise.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");

        final Preference prRingtoneLap = (Preference) findPreference("ringtonePrefLap");
        // Overwrites the static ringtoneUri and ringtone left by the exercise lookup, which is no
        // longer needed once its summary is set.
        ringtoneUri = Uri.parse(sharedPreferences.getString("ringtonePrefLap", Settings.System.DEFAULT_RINGTONE_URI.toString()));
        ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
        prRingtoneLap.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");

        final Preference prRingtoneInt = (Preference) findPreference("ringtonePrefInt");
        ringtoneUri = Uri.parse(sharedPreferences.getString("ringtonePrefInt", Settings.System.DEFAULT_RINGTONE_URI.toString()));
        ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
        prRingtoneInt.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");

        // The three ringtone listeners differ only in the preference they update. Each parses the
        // picked URI string and shows that ringtone's title, using newValue because the listener
        // runs before the new value is stored.
        prRingtoneExercise.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                ringtoneUri = Uri.parse(newValue.toString());
                ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
                preference.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");
                return true;
            }
        });

        prRingtoneLap.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                ringtoneUri = Uri.parse(newValue.toString());
                ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
                preference.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");
                return true;
            }
        });

        prRingtoneInt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                ringtoneUri = Uri.parse(newValue.toString());
                ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
                preference.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");
                return true;
            }
        });

        // the callback
        sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // Runs after a write to any key in the default preferences, not only the auto lap key,
            // and refreshes just that one summary.
            public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                  String key) {
                // update the auto lap time summary
                prAutoLapTime.setSummary("["+String.format("%02d", net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime"))+":"+String.format("%02d",net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime"))+"]");
            }
        };

        // register the listener
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceListener);
    }

    /**
     * TargetApi only tells lint to accept API 11 calls in this method; it does not guard anything
     * at runtime, which is why onCreate checks for getFragmentManager first.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setupFragment()
    {
        // replace removes any fragment already in the root content view before adding this one, so
        // a repeated call still leaves a single settings fragment. commit only schedules the
        // transaction, so the fragment's onCreate runs after this method returns.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();    // Load the SettingsFragment into the activity's content view
    }

    /**
     * Static nested so the framework can recreate it without an enclosing activity; it therefore
     * reaches globals, sharedPreferences and preferencesResId through the outer class's static
     * fields, which the activity's onCreate sets before committing it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Wiring below matches setupPreferences except in three spots: the username list is
            // not re-enabled, distance changes are logged, and the exercise summary is seeded from
            // WorkoutSettings.exercise.
            addPreferencesFromResource(preferencesResId);    // This will load the preference xml to this fragment
            {
                //GPS config
                final ListPreference gpsDistance = (ListPreference) findPreference("GpsDistance");
                gpsDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        // Same base-10 parse as the legacy path; for example, the entry "5" sets
                        // gpsTimeInterval to 5.
                        globals.gpsDistanceInterval = Long.valueOf(newValue.toString());
                        return true;
                    }
                });
                final ListPreference gpsTime = (ListPreference) findPreference("GpsTime");
                gpsTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        globals.gpsTimeInterval = Long.valueOf(newValue.toString());
                        return true;
                    }
                });
                final ListPreference gpsAccuracy = (ListPreference) findPreference("GpsAccuracy");
                gpsAccuracy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        globals.gpsAccuracyThreshold = Long.valueOf(newValue.toString());
                        return true;
                    }
                });
            }

            final Preference pdDistance = (Preference) findPreference("prefDistance");
            final ListPreference lpUser = setAccountEntries((ListPreference)findPreference("prefUsername"));
            lpUser.setSummary(globals.username);
            lpUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    setAccountEntries(lpUser);
                    return false;
                }
            });
            lpUser.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    preference.setSummary("[" + newValue.toString() + "]");
                    globals.username = newValue.toString();
                    return true;
                }
            });

            final Preference prRuntasticOk = (Preference) findPreference("prefRuntasticOk");
            prRuntasticOk.setEnabled(false);

            final Preference prEndomondoOk = (Preference) findPreference("prefEndomondoOk");
            prEndomondoOk.setEnabled(false);

            final Preference prStravaOk = (Preference) findPreference("prefStravaOk");
            prStravaOk.setEnabled(false);

            final Preference prRunkeeperOk = (Preference) findPreference("prefRunkeeperOk");
            prRunkeeperOk.setEnabled(false);

            final Preference prMapmyrunOk = (Preference) findPreference("prefMapmyrunOk");
            prMapmyrunOk.setEnabled(false);

            final Preference prGarminOk = (Preference) findPreference("prefGarminOk");
            prGarminOk.setEnabled(false);

            pdDistance.setSummary("["+net.simonvt.numberpicker.WorkoutSettings.distancePreference+"]");
            pdDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    preference.setSummary("[" + newValue.toString() + "]");
                    net.simonvt.numberpicker.WorkoutSettings.distancePreference = newValue.toString();
                    // Logs each new distance value at debug level under the tag "distance " (with
                    // a trailing space).
                    Log.d("distance ", net.simonvt.numberpicker.WorkoutSettings.distancePreference);
                    return true;
                }
            });

            final Preference prAutoLapTime = (Preference) findPreference("prefAutoLapTime");
            prAutoLapTime.setSummary("["+String.format("%02d", net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime"))+":"+String.format("%02d",net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime"))+"]");
            prAutoLapTime.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    // The summary is rebuilt from the WorkoutSettings.minutes and WorkoutSettings.seconds maps rather than from newValue;
                    // if the picker has not updated those maps yet, this shows the previous time.
                    // The listener in the shared preference callback refreshes it again after the
                    // write.
                    prAutoLapTime.setSummary("["+String.format("%02d", net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime"))+":"+String.format("%02d",net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime"))+"]");
                    return true;
                }
            });

            final ListPreference prExercise = (ListPreference) findPreference("prefExercise");
            prExercise.setSummary("[" + net.simonvt.numberpicker.WorkoutSettings.exercise + "]");
            prExercise.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    preference.setSummary("[" + newValue.toString() + "]");
                    net.simonvt.numberpicker.WorkoutSettings.exercise = newValue.toString();
                    globals.exercise = newValue.toString();
                    return true;
                }
            });

            final Preference prRingtoneExercise = (Preference) findPreference("ringtonePrefExercise");
            // Reads stored URIs through the activity's static sharedPreferences rather than this
            // fragment's own preference manager; the activity's onCreate sets that field before
            // the fragment is committed.
            ringtoneUri = Uri.parse(sharedPreferences.getString("ringtonePrefExercise", Settings.System.DEFAULT_RINGTONE_URI.toString()));
            ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
            prRingtoneExercise.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");

            final Preference prRingtoneLap = (Preference) findPreference("ringtonePrefLap");
            ringtoneUri = Uri.parse(sharedPreferences.getString("ringtonePrefLap", Settings.System.DEFAULT_RINGTONE_URI.toString()));
            ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
            prRingtoneLap.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");

            final Preference prRingtoneInt = (Preference) findPreference("ringtonePrefInt");
            ringtoneUri = Uri.parse(sharedPreferences.getString("ringtonePrefInt", Settings.System.DEFAULT_RINGTONE_URI.toString()));
            ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
            prRingtoneInt.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");

            prRingtoneExercise.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    ringtoneUri = Uri.parse(newValue.toString());
                    ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
                    preference.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");
                    return true;
                }
            });

            prRingtoneLap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    ringtoneUri = Uri.parse(newValue.toString());
                    ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
                    preference.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");
                    return true;
                }
            });

            // Like the other two ringtone listeners here, it updates only its own summary, leaving
            // storage of the picked URI to the preference once true is returned.
            prRingtoneInt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    ringtoneUri = Uri.parse(newValue.toString());
                    ringtone =  RingtoneManager.getRingtone(globals.appContext, ringtoneUri);
                    preference.setSummary("[" + ringtone.getTitle(globals.appContext)+"]");
                    return true;
                }
            });

            // the callback
            sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    // The listener ignores the changed key and rebuilds the auto lap summary on
                    // every preference write, because the minutes and seconds come from the WorkoutSettings.minutes
                    // and WorkoutSettings.seconds maps, not from the new value.
                    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                                          String key) {
                    // update the auto lap time summary
                    prAutoLapTime.setSummary("["+String.format("%02d", net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime"))+":"+String.format("%02d",net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime"))+"]");
                }
            };

            // register the listener
            sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceListener);

        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both setup paths read globals and sharedPreferences, so these two assignments must come
        // before the branch below.
        globals = AppGlobalVariables.getInstance();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(globals.appContext);

        try {
            // getMethod also finds inherited public methods, so on API 11 and up the lookup
            // succeeds through Activity.getFragmentManager and the fragment path runs. On older
            // platforms it throws NoSuchMethodException and the legacy path runs instead. Only
            // whether the lookup throws matters; its result is discarded.
            getClass().getMethod("getFragmentManager");    // API LEVEL 11
            setupFragment();    // For android.os.Build.VERSION_CODES.HONEYCOMB and above
        }
        catch(NoSuchMethodException e) {
            setupPreferences();    // For android.os.Build.VERSION_CODES.GINGERBREAD and lower
        }
    }

    /**
     * Only forwards to super; the listener stays registered, so preference writes keep refreshing
     * the summary while the activity is stopped.
     */
    @Override
    protected void onStop() { // Called when the activity is no longer visible
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener that the last setup stored, so later preference writes no
        // longer refresh this screen's summary. Clearing the field next drops the static reference
        // that would otherwise keep the listener and its captured preferences reachable after the
        // activity is gone.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceListener);
        sharedPreferenceListener = null;
        super.onDestroy();
    }
}
