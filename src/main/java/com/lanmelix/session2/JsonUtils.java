/*
 * Parses a whole input stream into one JSONObject and keeps a static session reference.
 */
package com.lanmelix.session2;

import java.io.InputStream;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	private static SessionData session;
	public static final Random random = new Random();

	public static JSONObject parseJson(InputStream is) throws JSONException {
		Scanner s = new Scanner(is);
		// The \\A delimiter makes next() return the entire stream as one token; an empty stream
		// throws NoSuchElementException.
		JSONObject json = new JSONObject(s.useDelimiter("\\A").next());
		s.close();
		return json;
	}

	public static void setSession(SessionData session) {
		JsonUtils.session = session;
	}
}
