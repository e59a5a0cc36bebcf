package net.simonvt.numberpicker;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Workout values shared between the screens and the pickers. Each setting is kept under its key
 * ("WarmUp", "CoolDown", "LapTime", "Laps", "Int", "AutoLapTime"): minutes holds the minutes (or
 * the one number), seconds the seconds and enabled whether the setting is on.
 */
public class WorkoutSettings {

	public static HashMap<String, Integer> minutes = new HashMap<String, Integer>();
	public static HashMap<String, Integer> seconds = new HashMap<String, Integer>();
	public static HashMap<String, Boolean> enabled = new HashMap<String, Boolean>();

	// exercise, indoor exercise label and distance preference
	public static String exercise;
	public static String exerciseLabel;
	public static String distancePreference;

	// start of the workout
	public static Calendar startCalendar;
	public static long startTimeMillis;
	public static Date startDate;
}
