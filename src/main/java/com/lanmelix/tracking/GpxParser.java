package com.lanmelix.tracking;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the track segments of a GPX file (trk name, trkseg, trkpt lat/lon, ele and time), as
 * WorkoutStore writes them. Segments without points are left out.
 */
public class GpxParser {

	/**
	 * The points of one trkseg, with the name of the track holding it; times are in ms.
	 */
	public static class TrackSegment {

		private final String name;
		private final TimedPosition[] positions;

		TrackSegment(String name, List<TimedPosition> positions) {
			this.name = name;
			this.positions = positions.toArray(new TimedPosition[positions.size()]);
		}

		public String getName() {
			return name;
		}

		public TimedPosition[] getPositions() {
			return positions;
		}

		public long getStartTime() {
			return positions[0].getTimestamp();
		}

		public long getEndTime() {
			return positions[positions.length - 1].getTimestamp();
		}
	}

	private final String path;
	private TrackSegment[] segments = new TrackSegment[0];
	private boolean parsed = false;

	public GpxParser(String path) {
		this.path = path;
	}

	/**
	 * Reads the file; true when it holds at least one segment with points. A file that is missing
	 * or not well-formed gives false.
	 */
	public boolean parse() {
		parsed = true;
		List<TrackSegment> found = new ArrayList<TrackSegment>();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			String trackName = null;
			List<TimedPosition> points = null;
			TimedPosition point = null;
			boolean inTrack = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (tag.equals("trk")) {
						inTrack = true;
						trackName = null;
					} else if (tag.equals("name") && inTrack && points == null) {
						trackName = parser.nextText().trim();
					} else if (tag.equals("trkseg")) {
						points = new ArrayList<TimedPosition>();
					} else if (tag.equals("trkpt") && points != null) {
						point = new TimedPosition();
						point.setCoordinates(Double.parseDouble(parser.getAttributeValue(null, "lat")),
								Double.parseDouble(parser.getAttributeValue(null, "lon")));
					} else if (tag.equals("ele") && point != null) {
						point.setAltitude(Double.parseDouble(parser.nextText().trim()));
					} else if (tag.equals("time") && point != null) {
						point.setTimestamp(parseTime(parser.nextText().trim()));
					}
				} else if (event == XmlPullParser.END_TAG) {
					String tag = parser.getName();
					if (tag.equals("trkpt") && point != null) {
						points.add(point);
						point = null;
					} else if (tag.equals("trkseg") && points != null) {
						if (!points.isEmpty()) {
							found.add(new TrackSegment(trackName, points));
						}
						points = null;
					} else if (tag.equals("trk")) {
						inTrack = false;
					}
				}
			}
		} catch (Exception e) {
			Log.d("GpxParser", "unable to read " + path + ": " + e.getMessage());
			found.clear();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		segments = found.toArray(new TrackSegment[found.size()]);
		return segments.length > 0;
	}

	/**
	 * True when the file holds at least one segment with points; reads it first if needed.
	 */
	public boolean isValid() {
		if (!parsed) {
			parse();
		}
		return segments.length > 0;
	}

	public TrackSegment[] getSegments() {
		return segments;
	}

	/**
	 * GPX time, such as 2015-06-01T10:00:00Z, 2015-06-01T10:00:00.250Z or
	 * 2015-06-01T12:00:00+02:00, in ms since the epoch.
	 */
	static long parseTime(String text) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		long time = format.parse(text.substring(0, 19)).getTime();
		int i = 19;
		if (i < text.length() && text.charAt(i) == '.') {
			int start = ++i;
			while (i < text.length() && Character.isDigit(text.charAt(i))) {
				i++;
			}
			String fraction = (text.substring(start, i) + "000").substring(0, 3);
			time += Integer.parseInt(fraction);
		}
		if (i + 6 <= text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
			int minutes = Integer.parseInt(text.substring(i + 1, i + 3)) * 60
					+ Integer.parseInt(text.substring(i + 4, i + 6));
			time -= (text.charAt(i) == '+' ? 1 : -1) * minutes * 60000L;
		}
		return time;
	}
}
