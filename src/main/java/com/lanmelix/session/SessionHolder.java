/*
 * Keeps a shared current UserAccount in a static field and parses a response stream into one JSON
 * object.
 */
package com.lanmelix.session;

import java.io.InputStream;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionHolder {

	public final static Random random = new Random();

	private static UserAccount current;

	public static UserAccount getCurrent() {
		return current;
	}

	public static JSONObject parseJson(InputStream is) throws JSONException {

		Scanner s = new Scanner(is);
		// The "\\A" delimiter makes next() return the whole stream as one token.
		final String response = s.useDelimiter("\\A").next();
		JSONObject jsonObject = new JSONObject(response);
		s.close();
		return jsonObject;

	}

	public static void setCurrent(UserAccount current) {
		SessionHolder.current = current;
	}

}
