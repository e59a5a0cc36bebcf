package com.lanmelix.client;

import static com.lanmelix.StandInSupport.PASSWORD;
import static com.lanmelix.StandInSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelix.AppTestRunner;
import com.lanmelix.StandInSupport;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import standin.StandIn;

/** Runtastic: sign-in from the home page's markers, upload, then the sport type. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebClientTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = StandInSupport.online();
		WebClient.currentAccount = null;
		AccountHolder.setCurrent(null);
	}

	/** As ViewMap uploads a Ride: upload_session, then update_sport_type with the import id. */
	@Test
	public void uploadSetsSportType() throws Exception {
		new WebClient(USER, PASSWORD);
		File file = StandInSupport.gpx(context);
		String id = WebClient.uploadSession(context, file, "3");
		assertNotNull(id);
		assertTrue(WebClient.updateSportType(context, id, "3"));

		StandIn.Activity imported = StandIn.activities("runtastic", USER).stream()
				.filter(a -> a.id.equals(id)).findFirst().get();
		assertEquals(file.getName(), imported.file);
		assertEquals("3", imported.type);
	}

	/** The csrf token is the page's whole meta value; id and slug come from sign_in.json. */
	@Test
	public void loginParsesTokenAndIds() throws Exception {
		new WebClient(USER, PASSWORD);
		Account2 account = WebClient.login(context);
		assertEquals(StandIn.userId(USER), account.getUserId());
		assertEquals("runner", account.getSlug());

		String session = "";
		for (Cookie c : account.cookies)
			if (c.getName().equals("_runtastic_session")) session = c.getValue();
		HttpURLConnection home = (HttpURLConnection) new URL("https://www.runtastic.com").openConnection();
		home.setRequestProperty("Cookie", "_runtastic_session=" + session);
		String page = new String(home.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("<meta name=\"csrf-token\" content=\"" + account.getToken() + "\" />"));
	}

	/** A refused upload gives "0" and keeps the site's error; a refused sign-in gives null. */
	@Test
	public void errorBranches() throws Exception {
		new WebClient(USER, PASSWORD);
		File file = StandInSupport.gpx(context);
		assertNotNull(WebClient.uploadSession(context, file, "1"));
		assertEquals("0", WebClient.uploadSession(context, file, "1"));
		assertEquals("This activity has already been imported.", WebClient.currentAccount.getLastError());

		WebClient.currentAccount = null;
		new WebClient(USER, "wrong");
		assertNull(WebClient.uploadSession(context, StandInSupport.gpx(context), "1"));
	}
}
