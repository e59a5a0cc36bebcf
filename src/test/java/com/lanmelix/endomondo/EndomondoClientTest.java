package com.lanmelix.endomondo;

import static com.lanmelix.StandInSupport.PASSWORD;
import static com.lanmelix.StandInSupport.USER;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanmelix.AppTestRunner;
import com.lanmelix.StandInSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;

import standin.StandIn;

/** Endomondo: sign-in, the create page's import links, the lightbox upload form and the review. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EndomondoClientTest {

	@Test
	public void uploadImportsWorkoutWithSport() throws Exception {
		Context context = StandInSupport.online();
		new EndomondoClient(USER, PASSWORD);
		File file = StandInSupport.gpx(context);

		assertEquals("200", EndomondoClient.uploadWorkout(context, file, "2"));

		StandIn.Activity imported = StandIn.activities("endomondo", USER).stream()
				.filter(a -> a.file.equals(file.getName())).findFirst().get();
		assertEquals("2", imported.type);
		assertEquals(StandIn.userId(USER), EndomondoClient.getSession().getUserId());
	}
}
