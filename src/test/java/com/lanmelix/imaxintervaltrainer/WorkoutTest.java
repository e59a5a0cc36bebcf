package com.lanmelix.imaxintervaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Workout.load: totals and the 1 km, 5 km and 10 km splits of a saved GPX.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class WorkoutTest {

	static final long START = 1714546800000L;
	// about 300 m of latitude
	static final double STEP = 0.0027;

	File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("workout").toFile();
		AppGlobalVariables.externalFilesDir = dir;
	}

	/** Points STEP apart going north, 60 s apart, elevation taken from the array. */
	static String segment(int firstIndex, long startTime, double... elevations) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String text = "<trkseg>";
		for (int i = 0; i < elevations.length; i++) {
			text += "<trkpt lat=\"" + (45 + (firstIndex + i) * STEP) + "\" lon=\"7.0\"><ele>" + elevations[i]
					+ "</ele><time>" + format.format(new Date(startTime + i * 60000L)) + "</time></trkpt>\n";
		}
		return text + "</trkseg>";
	}

	Workout load(String segments) throws Exception {
		Files.write(new File(dir, "w.gpx").toPath(),
				("<gpx><trk><name>Run</name>" + segments + "</trk></gpx>").getBytes(StandardCharsets.UTF_8));
		Workout workout = new Workout("w.gpx");
		assertTrue(workout.load());
		return workout;
	}

	static float step(int i) {
		float[] d = new float[1];
		Location.distanceBetween(45 + i * STEP, 7.0, 45 + (i + 1) * STEP, 7.0, d);
		return d[0];
	}

	@Test
	public void aSplitClosesOnTheStepAfterItsThreshold() throws Exception {
		// 13 points, 12 steps of ~300 m: steps 1-4 reach 1 km, step 5 closes that split and starts
		// the second, steps 5-8 make it, step 9 closes it and starts the last, steps 9-12
		double[] flat = new double[13];
		Workout workout = load(segment(0, START, flat));

		assertEquals(3, workout.kmSplits.size());
		assertEquals(4 * 60000L, workout.kmSplits.get(0).duration);
		assertEquals(4 * 60000L, workout.kmSplits.get(1).duration);
		assertEquals(4 * 60000L, workout.kmSplits.get(2).duration);
		assertEquals(step(0) + step(1) + step(2) + step(3), workout.kmSplits.get(0).distance, 0.01);
		assertEquals(step(8) + step(9) + step(10) + step(11), workout.kmSplits.get(2).distance, 0.01);
		// every step is in one split
		assertEquals(workout.totalDistance, workout.kmSplits.get(0).distance + workout.kmSplits.get(1).distance
				+ workout.kmSplits.get(2).distance, 0.01);
		// 12 * 300 m stays under 5 km: one short split in each longer list
		assertEquals(1, workout.fiveKmSplits.size());
		assertEquals(1, workout.tenKmSplits.size());
		assertEquals(12 * 60000L, workout.fiveKmSplits.get(0).duration);

		double total = 0;
		for (int i = 0; i < 12; i++)
			total += step(i);
		assertEquals(total, workout.totalDistance, 0.01);
		assertEquals(12 * 60000L, (long) workout.totalDuration);
		// km/h from metres and whole seconds
		Workout.Split first = workout.kmSplits.get(0);
		assertEquals(first.distance / 240 * 3.6, first.averageSpeed(), 1e-9);
	}

	@Test
	public void everySegmentEndsItsOwnSplitsAndThePauseIsNotCounted() throws Exception {
		// two segments 20 minutes apart: 2 steps, then 3 steps; only rises add to the climb
		Workout workout = load(segment(0, START, 100, 110, 105)
				+ segment(3, START + 1200000L, 105, 107, 107, 120));

		assertEquals(2, workout.kmSplits.size());
		assertEquals(2 * 60000L, workout.kmSplits.get(0).duration);
		assertEquals(3 * 60000L, workout.kmSplits.get(1).duration);
		assertEquals(2, workout.fiveKmSplits.size());
		assertEquals(2, workout.tenKmSplits.size());
		assertEquals(5 * 60000L, (long) workout.totalDuration);
		assertEquals(10 + 2 + 13, workout.totalElevationGain, 1e-9);
		// one location per point, timed by the point
		assertEquals(7, workout.locations.size());
		assertEquals(START + 1200000L + 180000L, workout.locations.get(6).getTime());
		assertEquals(START, (long) workout.startTime);
		assertEquals(START + 1380000L, (long) workout.endTime);
		assertEquals("Run", workout.title);
	}

	@Test
	public void theStartIsTheFirstPointOfTheFirstSegment() throws Exception {
		Workout workout = load(segment(0, START, 100, 110) + segment(2, START + 1200000L, 105, 107));

		assertEquals(String.valueOf(45.0), workout.startLatitude);
		assertEquals("7.0", workout.startLongitude);
	}

	@Test
	public void aSplitsSpeedCountsTheFractionOfASecond() throws Exception {
		// two steps of ~300 m in 90.5 s
		Workout workout = load("<trkseg><trkpt lat=\"45.0\" lon=\"7.0\"><time>2024-05-01T07:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"" + (45 + STEP) + "\" lon=\"7.0\"><time>2024-05-01T07:00:45.250Z</time></trkpt>"
				+ "<trkpt lat=\"" + (45 + 2 * STEP) + "\" lon=\"7.0\"><time>2024-05-01T07:01:30.500Z</time></trkpt></trkseg>");

		Workout.Split split = workout.kmSplits.get(0);
		assertEquals(90500L, split.duration);
		assertEquals(split.distance / 90.5 * 3.6, split.averageSpeed(), 1e-9);
	}
}
