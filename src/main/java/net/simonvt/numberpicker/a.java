package net.simonvt.numberpicker;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Workout values shared between the screens and the pickers. Each setting is kept under its key
 * ("WarmUp", "CoolDown", "LapTime", "Laps", "Int", "AutoLapTime"): a holds the minutes (or the one
 * number), b the seconds and c whether the setting is on.
 */
public class a {

	public static HashMap<String, Integer> a = new HashMap<String, Integer>();
	public static HashMap<String, Integer> b = new HashMap<String, Integer>();
	public static HashMap<String, Boolean> c = new HashMap<String, Boolean>();

	// exercise, indoor exercise label and distance preference
	public static String d;
	public static String e;
	public static String g;

	// start of the workout
	public static Calendar i;
	public static long j;
	public static Date k;
}
