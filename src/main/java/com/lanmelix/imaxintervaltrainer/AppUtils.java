package com.lanmelix.imaxintervaltrainer;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the screens: raw resource text, time and split formats, speech and
 * ringtones.
 */
public class AppUtils {

	/**
	 * Reads a raw resource (an HTML page) as UTF-8 text. Returns an empty string when it cannot
	 * be read.
	 */
	public static String readRawResource(Context context, int resourceId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = context.getResources().openRawResource(resourceId);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.d("AppUtils", "raw resource not read: " + e.getMessage());
			return "";
		}
	}

	/**
	 * A span in milliseconds as "HH:mm:ss", for example 3725000 gives "01:02:05".
	 */
	public static String formatDuration(long ms) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(ms));
	}

	/**
	 * A split number with two digits, for example 3 gives "03".
	 */
	public static String formatPadded(int number) {
		return String.format(Locale.US, "%02d", number);
	}

	/**
	 * A split duration in milliseconds as minutes and seconds, for example 305000 gives "05:05".
	 */
	public static String formatSeconds(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * A split distance in metres as kilometres with two decimals, for example 1004 gives "01.00".
	 */
	public static String formatPaddedDouble(double metres) {
		return new DecimalFormat("00.00").format(metres / 1000);
	}

	/**
	 * Speaks the text through the application's TextToSpeech, queued after what is playing.
	 */
	public static void speak(String text) {
		AppGlobalVariables globals = AppGlobalVariables.getInstance();
		if (globals.textToSpeech != null) {
			globals.textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, globals.speechParams);
		}
	}

	/**
	 * Plays the ringtone at the given Uri (the lap, interval or exercise sound chosen in the
	 * settings); a missing or unknown Uri plays nothing.
	 */
	public static void playRingtone(Uri uri) {
		if (uri == null) {
			return;
		}
		Ringtone ringtone = RingtoneManager.getRingtone(AppGlobalVariables.appContext, uri);
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
