/*
 * Decides whether the device can reach the app's server. checkConnection first asks
 * ConnectivityManager for an active, connected network, then fetches a ping file over HTTP and
 * returns true only if the body is exactly "ok". The constructor runs this check once and stores
 * the result in connected.
 */
package com.lanmelix.imaxintervaltrainer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class InternetChecker {

	/**
	 * Snapshot taken at construction; checkConnection does not update it.
	 */
	public boolean connected;
	private Context context;
	


	public InternetChecker(Context context) {
		super();
		this.context = context;
		this.connected = checkConnection();
	}

	public boolean checkConnection() {
		// Permits network calls on the current thread, so the request below is not rejected when
		// this runs on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				  .permitAll().build();

				StrictMode.setThreadPolicy(policy);
		
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null)
			if (info.isConnected() == true) {
				String responseText = "";
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(
						"http://workoutsite.example/apps/ping.txt");

				try {
					HttpResponse response = httpClient.execute(httpGet);
					InputStream is = response.getEntity().getContent();
					// open BufferedReader for reading data from Web data
					// stream
					BufferedReader r = new BufferedReader(
							new InputStreamReader(is));
					String line;
					while ((line = r.readLine()) != null) {
						// Lines are joined with no separator, so a body of "ok" followed by a
						// newline still matches.
						responseText += line;
					}

				} catch (IOException e) {
					Log.d("warning", "Error checking internet connection", e);
					return false;
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				if (responseText.isEmpty())
					return false;
				else
					return responseText.equals("ok");

			}

		return false;
	}

}
