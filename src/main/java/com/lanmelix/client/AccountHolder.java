/*
 * Keeps the shared current account in a static field and turns a response stream into a JSON
 * object.
 */
package com.lanmelix.client;

import java.io.InputStream;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHolder {

	private static Account2 current;

	public final static Random random = new Random();

	public static Account2 getCurrent() {
		return current;
	}

	public static JSONObject parseJson(InputStream is) throws JSONException {

		Scanner s = new Scanner(is);
		// "\\A" matches only at input start, so next() returns the whole stream; an empty stream
		// throws.
		final String response = s.useDelimiter("\\A").next();
		JSONObject jsonObject = new JSONObject(response);
		s.close();
		return jsonObject;

	}

	public static void setCurrent(Account2 current) {
		AccountHolder.current = current;
	}

}
