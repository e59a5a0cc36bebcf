package com.lanmelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.lanmelix.slidingmenu.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Host state for the tests of the online jobs: the stand-in server running with the test account,
 * and the device's network on.
 */
public final class StandInSupport {

	public static final String USER = "runner@example.com";
	public static final String PASSWORD = "secret";
	private static int workouts;

	public static Context online() throws Exception {
		standin.StandIn.start(USER + ":" + PASSWORD);
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return context;
	}

	/** Online, with the app's main screen open: where the connections page's buttons run. */
	public static MainActivity onlineMainScreen() throws Exception {
		online();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A saved workout track, different on every call so that no service takes it for a duplicate. */
	public static File gpx(Context context) throws IOException {
		long start = 1700000000000L + 60000L * ++workouts + System.nanoTime() % 1000;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\">"
				+ "<trk><name>Run</name><trkseg>\n");
		for (int i = 0; i < 3; i++)
			sb.append("<trkpt lat=\"").append(41.38 + i * 0.001).append("\" lon=\"2.17\"><ele>10</ele><time>")
					.append(java.time.Instant.ofEpochMilli(start + i * 10000)).append("</time></trkpt>\n");
		File file = new File(context.getCacheDir(), "workout" + workouts + ".gpx");
		Files.write(file.toPath(), sb.append("</trkseg></trk></gpx>\n").toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * What the user does on an authorisation page in the browser: opens it, signs in and sends the
	 * form. Returns where the service sends the browser back to (the redirect_uri with the code).
	 */
	public static String authorize(String url, String email, String password) throws IOException {
		HttpURLConnection get = (HttpURLConnection) new URL(url.trim()).openConnection();
		String page = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		StringBuilder form = new StringBuilder("email=" + URLEncoder.encode(email, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8"));
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
		while (hidden.find())
			form.append('&').append(URLEncoder.encode(hidden.group(1), "UTF-8")).append('=')
					.append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
		HttpURLConnection post = (HttpURLConnection) new URL(url.trim()).openConnection();
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		post.getResponseCode();
		return post.getHeaderField("Location");
	}

	/** The page a web dialog (ConnectionHelper's, WebAuthHelper's) was last told to load. */
	public static String pageOf(AlertDialog dialog) {
		return shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl();
	}

	/** Loads a page as the browser does; returns its status. */
	public static int load(String url) throws IOException {
		HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
		int status = get.getResponseCode();
		(status < 400 ? get.getInputStream() : get.getErrorStream()).readAllBytes();
		return status;
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
