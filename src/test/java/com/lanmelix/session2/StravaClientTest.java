/*
 * Uploads a GPX file to Strava through StravaClient, using the token the app would hold after
 * connecting, and finds the new activity among those StandIn lists for USER. It then checks two
 * refusals: the same file sent again, and a token the service rejects. Each refusal comes back as
 * the string "null", with the reason in lastError.
 */
package com.lanmelix.session2;

import static com.lanmelix.StandInSupport.PASSWORD;
import static com.lanmelix.StandInSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelix.AppTestRunner;
import com.lanmelix.StandInSupport;
import com.lanmelix.imaxintervaltrainer.AppGlobalVariables;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import standin.StandIn;

/** Strava: upload with the stored token, wait for the activity; refusals give "null" and the reason. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StravaClientTest {

	@Test
	public void uploadGivesActivityWithType() throws Exception {
		Context context = StandInSupport.online();
		// the token the app stores after connecting (prefStravaToken, loaded into stravaToken)
		StandInSupport.load(StandInSupport.authorize("https://www.strava.com/oauth/authorize?client_id=1&response_type=code"
				+ "&redirect_uri=http://www.fitnessapp.example/apps/token_exchange.php&state=stravatest", USER, PASSWORD));
		// The token is read from the file named after the state passed to authorize, "stravatest",
		// so the two values must match.
		AppGlobalVariables.stravaToken = new String(new URL("http://tokenserver.example/apps/strava/stravatest.auth")
				.openStream().readAllBytes(), StandardCharsets.UTF_8);
		File file = StandInSupport.gpx(context);
		StravaClient comm = new StravaClient("unset", "unset");

		String id = comm.uploadActivity(context, file, "Ride");
		// lastError is the assertion message, so a failed upload shows the service's reason and
		// not just the "null" id.
		assertNotEquals(comm.lastError(), "null", id);
		StandIn.Activity imported = StandIn.activities("strava", USER).stream()
				.filter(a -> a.id.equals(id)).findFirst().get();
		// The "Ride" passed to uploadActivity is recorded as "ride".
		assertEquals("ride", imported.type);

		// The second upload of the same file is refused, and the reason names the id of the first
		// activity.
		assertEquals("null", comm.uploadActivity(context, file, "Ride"));
		assertTrue(comm.lastError(), comm.lastError().contains("duplicate of activity " + id));

		AppGlobalVariables.stravaToken = "0123456789012345678901234567890123456789";
		// The file comes from a new gpx call rather than being the one already sent, so the
		// refusal expected here is about the token and not the duplicate seen above.
		assertEquals("null", comm.uploadActivity(context, StandInSupport.gpx(context), "Ride"));
		assertEquals("Authorization Error", comm.lastError());
	}
}
