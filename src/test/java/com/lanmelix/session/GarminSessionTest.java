/*
 * Checks the Garmin round trip the map screen performs. The test goes online and clears any
 * current session, then uploads a GPX file to get an activity id. It then sets that activity's
 * type and name, reads both back from the activities StandIn lists for USER, and finally sends the
 * same file again.
 */
package com.lanmelix.session;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import standin.StandIn;

/** Garmin: upload, then the activity's type and name, as ViewMap does. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GarminSessionTest {

	@Test
	public void uploadThenTypeAndName() throws Exception {
		Context context = StandInSupport.online();
		SessionHolder.setCurrent(null);
		GarminSession garmin = new GarminSession(USER, PASSWORD);
		File file = StandInSupport.gpx(context);

		String id = garmin.uploadActivity(context, file);
		assertNotNull(id);
		// updateActivity works from the id that the upload returned, so it only runs after a
		// successful upload.
		assertTrue(garmin.updateActivity(context, id, "RideIndoor", "Evening ride"));

		StandIn.Activity imported = StandIn.activities("garmin", USER).stream()
				.filter(a -> a.id.equals(id)).findFirst().get();
		// The app's type "RideIndoor" is stored as "indoor_cycling", so this checks how the app
		// maps the type as well as the update itself.
		assertEquals("indoor_cycling", imported.type);
		assertEquals("Evening ride", imported.name);
		// the same file again is refused as a duplicate
		assertNull(garmin.uploadActivity(context, file));
	}
}
