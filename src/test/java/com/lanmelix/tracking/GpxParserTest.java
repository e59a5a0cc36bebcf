/*
 * Writes small GPX files into a temporary folder and reads them back with GpxParser. Each trkseg
 * with points becomes a TrackSegment that carries the trk's name. Its positions have an optional
 * altitude and millisecond timestamps, and its start and end times are those of its first and last
 * point. A file with no points, a missing file or unclosed XML gives false and no segments.
 */
package com.lanmelix.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GpxParser reads the GPX WorkoutStore writes, segment by segment.
 */
@RunWith(com.lanmelix.AppTestRunner.class)
public class GpxParserTest {

	/**
	 * HEAD has a metadata name and a src before the track's own name, so a parser that took the
	 * first name element would read "not the track". HEAD leaves the first trkseg open.
	 */
	static final String HEAD = "<gpx version=\"1.1\" creator=\"gpxwriter.example\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
			+ "<metadata><name>not the track</name></metadata><trk><src>Trainer App</src><name>Indoor Run</name><trkseg>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String write(String gpx) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	static String point(double lat, double lon, String ele, String time) {
		// A null ele leaves out the whole element, which the no-elevation test relies on.
		return "<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">" + (ele == null ? "" : "<ele>" + ele + "</ele>")
				+ "<time>" + time + "</time></trkpt>\n";
	}

	@Test
	public void readsEverySegmentWithItsPointsAndTimes() throws Exception {
		// as saveWorkout writes a pause: "</trkseg><trkseg>" between the two runs of points
		String path = write(HEAD
				+ point(45.0, 7.0, "250.0", "2024-05-01T07:00:00Z")
				+ point(45.001, 7.0005, "252.5", "2024-05-01T07:00:30Z")
				+ "</trkseg><trkseg>"
				+ point(45.002, 7.001, "251.0", "2024-05-01T07:10:00Z")
				+ point(45.003, 7.0015, "0.0", "2024-05-01T07:10:20Z")
				+ point(45.004, 7.002, "249.0", "2024-05-01T07:10:40Z")
				+ "</trkseg></trk></gpx>");

		GpxParser parser = new GpxParser(path);
		assertTrue(parser.parse());
		GpxParser.TrackSegment[] segments = parser.getSegments();
		// The "</trkseg><trkseg>" break gives two segments of 2 and 3 points, and both take the
		// trk's name.
		assertEquals(2, segments.length);
		assertEquals("Indoor Run", segments[0].getName());
		assertEquals("Indoor Run", segments[1].getName());
		assertEquals(2, segments[0].getPositions().length);
		assertEquals(3, segments[1].getPositions().length);

		TimedPosition second = segments[0].getPositions()[1];
		assertEquals(45.001, second.getLatitude(), 0);
		assertEquals(7.0005, second.getLongitude(), 0);
		assertTrue(second.isAltitudeSet());
		assertEquals(252.5, second.getAltitude(), 0);
		// a written 0.0 is an elevation too
		assertTrue(segments[1].getPositions()[1].isAltitudeSet());

		long start = 1714546800000L; // 2024-05-01T07:00:00Z
		assertEquals(start, segments[0].getStartTime());
		assertEquals(start + 30000, segments[0].getEndTime());
		// start + 600000 is 07:10:00, ten minutes after the first point, and the point at 07:10:20
		// is start + 620000.
		assertEquals(start + 600000, segments[1].getStartTime());
		assertEquals(start + 640000, segments[1].getEndTime());
		assertEquals(start + 620000, segments[1].getPositions()[1].getTimestamp());
	}

	@Test
	public void readsATrackWithoutElevation() throws Exception {
		String path = write("<gpx><trk><name>Ride</name><trkseg>"
				+ point(-23.5, -46.6, null, "2024-05-01T07:00:00.500Z")
				+ point(-23.51, -46.61, null, "2024-05-01T09:00:01+02:00")
				+ "</trkseg></trk></gpx>");

		// isValid reads the file when parse was not called, as ViewMap_fragment.drawTrack uses it
		GpxParser parser = new GpxParser(path);
		assertTrue(parser.isValid());
		TimedPosition[] points = parser.getSegments()[0].getPositions();
		assertFalse(points[0].isAltitudeSet());
		assertFalse(points[1].isAltitudeSet());
		assertEquals(-46.61, points[1].getLongitude(), 0);
		// Fractions of a second are kept: 07:00:00.500Z gives 1714546800500. The offset is
		// applied: 09:00:01+02:00 is 07:00:01Z, which is 1714546801000.
		assertEquals(1714546800500L, points[0].getTimestamp());
		assertEquals(1714546801000L, points[1].getTimestamp());
	}

	@Test
	public void noPointsMissingFileOrBrokenXmlIsNoTrack() throws Exception {
		// an empty segment is left out; a file with no point at all is not a track
		GpxParser empty = new GpxParser(write("<gpx><trk><name>x</name><trkseg></trkseg></trk></gpx>"));
		// The only segment has no trkpt, so it is dropped and parse reports false.
		assertFalse(empty.parse());
		assertEquals(0, empty.getSegments().length);

		// A missing file makes isValid return false rather than throw.
		assertFalse(new GpxParser(new File(folder.getRoot(), "none.gpx").getPath()).isValid());

		// HEAD leaves trkseg, trk and gpx unclosed, so the XML is broken and nothing is kept, even
		// though one whole point was read.
		GpxParser broken = new GpxParser(write(HEAD + point(45.0, 7.0, "1", "2024-05-01T07:00:00Z")));
		assertFalse(broken.parse());
		assertEquals(0, broken.getSegments().length);
	}
}
