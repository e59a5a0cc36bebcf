/*
 * Saves and restores workout tracks as CSV, GPX and one-line summary files in
 * appGlobals.externalFilesDir. Most static methods read and write the shared AppGlobalVariables
 * state: trackPoints, totalDistance, startTimeMillis, and the first and last locations.
 * saveWorkout, writeCsv, loadWorkout, saveSummary and readSummary name their files from
 * startTimeMillis, so that value must be set first (updateWorkoutTimes sets it) and must be the
 * same when saving and loading. The CSV rows that saveWorkout and writeCsv write are the format
 * that loadCsv and loadWorkout parse back into Location objects, adding up the distance as they
 * go. Instances hold one workout's start, duration and distance and build synthetic pace points
 * from them.
 */
package com.lanmelix.imaxintervaltrainer;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WorkoutStore {

	/**
	 * Formats the start date for the summary line in the device's default time zone, unlike the
	 * GMT timestamps in the GPX output.
	 */
	private static final SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
	private static NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * Shared singleton through which the static methods reach the workout state and the output
	 * directory.
	 */
	static AppGlobalVariables appGlobals = AppGlobalVariables.getInstance();

	/**
	 * Filled only by generatePacePoints; starts with startLocation, followed by one point per pace
	 * step.
	 */
	public ArrayList<Location> points = new ArrayList<Location>();

	public Location startLocation = null;
	public long startTime = 0;
	/**
	 * Zero here, and in startTime and totalDistance, means "not set", and generatePacePoints then
	 * falls back to the globals.
	 */
	public long duration = 0;
	public Integer totalDistance = 0;
	String csvHeader = "timestamp,latitude,longitude,elevation\n";
	String gpxHeader = "<gpx version=\"1.1\" creator=\"gpxwriter.example\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>\n";
	String extraText = "";
	String gpxFooter = "</trkseg></trk></gpx>";
	FileOutputStream csvStream = null;
	FileOutputStream gpxStream = null;

	SimpleDateFormat timeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Stores end minus start as the duration, e.g. start 1000 and end 61000 give 60000 ms.
	 */
	public WorkoutStore(Location sl, long start, long end, Integer dist) {
		Log.d("Parametros",
				String.valueOf(start) + ";" + String.valueOf(end) + ";" + dist);
		startLocation = sl;
		startTime = start;
		duration = end - start;
		totalDistance = dist;
	}

	private void addPoint(Location p) {
		points.add(p);
	}

	/**
	 * Builds evenly timed points that zigzag east and west along the start latitude. There is one
	 * point per 100 distance units, spaced over the duration. For example, a distance of 1050 and
	 * a duration of 600000 ms give 10 steps of 60000 ms each, so 11 points in all. The index
	 * arithmetic assumes points is empty on entry, so that index i-1 is the point added in the
	 * step before.
	 */
	public void generatePacePoints() {
		if (startLocation == null) {
			startLocation = AppGlobalVariables.firstLocation;
		}
		if (startTime == 0) {
			startTime = AppGlobalVariables.startTimeMillis;
		}
		if (duration == 0) {
			duration = (AppGlobalVariables.endTimeMillis - AppGlobalVariables.startTimeMillis);
		}
		// distancePreference is text and is parsed as a float and then truncated, so "1234.7"
		// becomes 1234.
		if (totalDistance == 0) {
			totalDistance = Float
					.valueOf(AppGlobalVariables.distancePreference).intValue();
		}

		// Below 100 distance or 10 s nothing is added. The guard also keeps pointsCount at least
		// 1, so the division below never divides by zero.
		if (totalDistance >= 100 && duration >= 10000) {
			Integer pointsCount = totalDistance / 100;
			long increment = duration / pointsCount;

			Log.d("PACE", String.valueOf(increment));

			addPoint(startLocation);
			for (int i = 1; i <= pointsCount; i++) {
				Location p = new Location(LocationManager.PASSIVE_PROVIDER);
				// Times are chained from startLocation's own timestamp, not from startTime, so
				// point i lies i increments after the start fix.
				p.setTime(points.get(i - 1).getTime() + increment);
				p.setLatitude(startLocation.getLatitude());
				// Alternate east and west of the previous point
				if ((i % 2) == 0) {
					// Odd steps move east of the previous point and even steps move back, so the
					// longitudes alternate between two values.
					p.setLongitude(points.get(i - 1).getLongitude() - 0.0014065);
				} else {
					p.setLongitude(points.get(i - 1).getLongitude() + 0.0014065);
				}

				Log.d("LINE1", points.get(i - 1).getTime() + ","
						+ points.get(i - 1).getLatitude() + ","
						+ points.get(i - 1).getLongitude() + ","
						+ points.get(i - 1).getAltitude() + "\n");
				addPoint(p);
				Log.d("LINE2", points.get(i).getTime() + ","
						+ points.get(i).getLatitude() + ","
						+ points.get(i).getLongitude() + ","
						+ points.get(i).getAltitude() + "\n");

				Log.d("Point", String.valueOf(p.getTime()) + ";"
						+ String.valueOf(p.getLatitude()) + ";"
						+ String.valueOf(p.getLongitude()));
			}
		}

	}

	/**
	 * If the file cannot be opened, nothing is written.
	 */
	public static void writeGpx(List<Location> locations, String filename) {

		// Opens the gpx, trk and trkseg elements, with exerciseLabel as the track name. The footer
		// written at the end closes all three.
		String extraText = "<gpx version=\""
				+ "1.1"
				+ "\" creator=\""
				+ "gpxwriter.example"
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\""
				+ "http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\""
				+ "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>"
				+ "<name>" + appGlobals.exerciseLabel
				+ "</name>"
				+ "<trkseg>";
		FileOutputStream fos = null;
		String mTrackPoint = "";
		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		// GMT makes the literal 'Z' suffix in the pattern mark the times correctly as UTC.
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			File file = new File(appGlobals.externalFilesDir, filename);
			fos = new FileOutputStream(file);
			fos.write(extraText.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			// If the file can't be opened or the header can't be written, nothing more is
			// attempted.
			return;
		}

		// For an empty list limit is -1, the loop is skipped, and the file holds only the header
		// and footer.
		Integer limit = locations.size() - 1;
		for (int i = 0; i <= limit; i++) {
			mTrackPoint += "<trkpt lat=\"" + locations.get(i).getLatitude()
					+ "\" lon=\"" + locations.get(i).getLongitude()
					+ "\"><ele>" + locations.get(i).getAltitude() + "</ele>"
					+ "<time>" + timeFormat.format(locations.get(i).getTime())
					+ "</time>" + "</trkpt>\n";

			// A failed point write is only logged, and the loop goes on with the next point.
			try {
				fos.write(mTrackPoint.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			mTrackPoint = "";
		}

		try {
			fos.write("</trkseg></trk></gpx>".getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the global track with the rows of the given CSV file and recomputes totalDistance.
	 * It returns true whenever the file exists, even if reading fails. A row that lacks four
	 * comma-separated fields, or has a non-numeric field, throws out of the method uncaught.
	 */
	public static boolean loadCsv(File csvFile) {
		FileInputStream inCsv = null;
		BufferedReader brCSV = null;
		String strLine = null;
		boolean success = false;

		if (csvFile.exists()) {
			success = true;
			try {
				inCsv = new FileInputStream(csvFile);
				InputStreamReader inputStreamReaderCSV = new InputStreamReader(
						inCsv);
				brCSV = new BufferedReader(inputStreamReaderCSV);
				// Skip the header line
				strLine = brCSV.readLine();
				// After the header is skipped, strLine holds the first data row, or null for a
				// file that has only a header.
				strLine = brCSV.readLine();
			} catch (IOException e2) {
				Toast.makeText(appGlobals.appContext,
						"Unable to read CSV file, check format",
						Toast.LENGTH_SHORT).show();
				e2.printStackTrace();
			}
			// The globals are reset even when the read above failed, so a failed load leaves an
			// empty track.
			appGlobals.totalDistance = 0;
			appGlobals.activeSeconds = 0;
			appGlobals.trackPoints.clear();
			String[] RowData;
			Integer counter = 0;
			while (strLine != null) {
				RowData = strLine.split(",");

				Long timestamp = Long.parseLong(RowData[0]);
				Double latitude = Double.parseDouble(RowData[1]);
				Double longitude = Double.parseDouble(RowData[2]);
				Double elevation = Double.parseDouble(RowData[3]);

				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setTime(timestamp);
				l.setLatitude(latitude);
				l.setLongitude(longitude);
				l.setAltitude(elevation);

				appGlobals.trackPoints.add(l);

				counter++;
				// From the second row on, the distanceTo result from the previous point is added.
				// Three rows add two legs.
				if (counter > 1) {
					appGlobals.totalDistance = appGlobals.totalDistance
							+ appGlobals.trackPoints.get(counter - 1)
									.distanceTo(
											appGlobals.trackPoints
													.get(counter - 2));
				}

				try {
					strLine = brCSV.readLine();
				} catch (IOException e) {
					e.printStackTrace();
					strLine = null;
				}
			}

			// First and last locations are updated only when at least one row was parsed;
			// otherwise they keep their old values.
			if (appGlobals.trackPoints.size() > 0) {
				appGlobals.firstLocation = appGlobals.trackPoints.get(0);
				appGlobals.lastLocation = appGlobals.trackPoints.get(appGlobals.trackPoints.size() -1);
			}

			try {
				inCsv.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return success;
	}

	/**
	 * Writes the locations to both <startTimeMillis>.csv and <startTimeMillis>.gpx. A new GPX
	 * trkseg starts after a gap of more than 300 s, or after a gap longer than maxPauseSeconds in
	 * which the distance moved is under maxAccuracy. It returns false if either file fails to open
	 * or its header fails to write, and true only if both files close without error.
	 */
	public static boolean saveWorkout(List<Location> locations) {
		String extraText = "<gpx version=\""
				+ "1.1"
				+ "\" creator=\""
				+ "gpxwriter.example"
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\""
				+ "http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\""
				+ "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>"
				+ "<src>iMax Trainer App</src>" + "<name>"
				+ appGlobals.exerciseLabel
				+ "</name>"
				+ "<trkseg>";
		FileOutputStream fosCsv = null;
		FileOutputStream fosGpx = null;
		boolean saved = false;
		String mTrackPoint = "";
		String mCsvPoint = "";
		// Counts the trkpts written into the current GPX segment, so that a segment with a single
		// point can be padded to two.
		Integer trackPoints = 0;
		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			File fileCsv = new File(appGlobals.externalFilesDir,
					String.valueOf(appGlobals.startTimeMillis) + ".csv");
			fosCsv = new FileOutputStream(fileCsv);
			File fileGpx = new File(appGlobals.externalFilesDir,
					String.valueOf(appGlobals.startTimeMillis) + ".gpx");
			fosGpx = new FileOutputStream(fileGpx);
		} catch (FileNotFoundException e) {
			Toast.makeText(appGlobals.appContext, "Failed to save workout",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return saved;
		}

		try {
			fosCsv.write(("timestamp,latitude,longitude,elevation\n")
					.getBytes());
			fosGpx.write(extraText.getBytes());
		} catch (IOException e) {
			Toast.makeText(appGlobals.appContext, "Failed to save workout",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return saved;
		}

		Integer limit = locations.size() - 1;
		long time_interval = 0;
		float distance_interval = 0;
		for (int i = 0; i <= limit; i++) {
			if (i > 0) {
				// Integer division gives whole seconds, so a gap of 1999 ms counts as 1 s.
				time_interval = (locations.get(i).getTime() - locations
						.get(i - 1).getTime()) / 1000;
				distance_interval = locations.get(i).distanceTo(
						locations.get(i - 1));

				if (time_interval > 300
						|| (time_interval > appGlobals.maxPauseSeconds
								&& distance_interval < appGlobals.maxAccuracy)) {
					// need to separate
					try {
						// A segment that would close with one point gets the previous point
						// written again. For example, points at 0 s and 400 s: at i=1 the gap is
						// over 300 s, so point 0 is written a second time and the segment is
						// closed.
						if (trackPoints < 2) {
							mTrackPoint = "<trkpt lat=\""
									+ locations.get(i - 1).getLatitude()
									+ "\" lon=\""
									+ locations.get(i - 1).getLongitude()
									+ "\"><ele>"
									+ locations.get(i - 1).getAltitude()
									+ "</ele>" + "<time>"
									+ timeFormat.format(locations.get(i - 1)
											.getTime()) + "</time>"
									+ "</trkpt>\n";
							fosGpx.write(mTrackPoint.getBytes());
						}
						// Errors while splitting are swallowed, and the later points are still
						// written.
						fosGpx.write("</trkseg><trkseg>".getBytes());
					} catch (Exception e) {

					}
					trackPoints = 0;
				}
			}
			// Counted before the current point is written, so right after a split the new segment
			// already counts this point as 1.
			trackPoints++;
			// Raw millisecond time, latitude, longitude and altitude, which is the column order
			// that loadCsv and loadWorkout parse.
			mCsvPoint = locations.get(i).getTime() + ","
					+ locations.get(i).getLatitude() + ","
					+ locations.get(i).getLongitude() + ","
					+ locations.get(i).getAltitude() + "\n";
			mTrackPoint = "<trkpt lat=\"" + locations.get(i).getLatitude()
					+ "\" lon=\"" + locations.get(i).getLongitude()
					+ "\"><ele>" + locations.get(i).getAltitude() + "</ele>"
					+ "<time>"
					+ timeFormat.format(locations.get(i).getTime()) + "</time>"
					+ "</trkpt>\n";

			Log.d("csv line", String.valueOf(i) + " , " + mCsvPoint);
			Log.d("gpx line", mTrackPoint);

			try {
				fosCsv.write(mCsvPoint.getBytes());
				fosGpx.write(mTrackPoint.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}


		}

		// Same padding for the final segment; an empty list has no segment to pad.
		if (trackPoints == 1) {
			mTrackPoint = "<trkpt lat=\""
					+ locations.get(limit).getLatitude() + "\" lon=\""
					+ locations.get(limit).getLongitude() + "\"><ele>"
					+ locations.get(limit).getAltitude() + "</ele>"
					+ "<time>"
					+ timeFormat.format(locations.get(locations.size() - 1).getTime())
					+ "</time>" + "</trkpt>\n";
			try {
				fosGpx.write(mTrackPoint.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		try {
			// The footer is written even if some point writes failed, and those failures don't
			// change the return value.
			fosGpx.write("</trkseg></trk></gpx>".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			fosCsv.close();
			fosGpx.close();
			saved = true;
		} catch (IOException e) {
			Toast.makeText(appGlobals.appContext, "Failed to save workout",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		return saved;
	}

	/**
	 * Writes only the CSV file, with the same name and row format as saveWorkout, and replaces any
	 * existing file. Any IOException stops the writing and shows a toast.
	 */
	public static void writeCsv(List<Location> locations) {
		FileOutputStream fos = null;
		String csvLine = "";
		String csvHeader = "timestamp,latitude,longitude,elevation\n";
		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Integer limit = locations.size();

		try {
			File file = new File(appGlobals.externalFilesDir,
					String.valueOf(appGlobals.startTimeMillis) + ".csv");
			fos = new FileOutputStream(file);
			fos.write(csvHeader.getBytes());
			for (int i = 0; i < limit; i++) {
				csvLine = locations.get(i).getTime() + ","
						+ locations.get(i).getLatitude() + ","
						+ locations.get(i).getLongitude() + ","
						+ locations.get(i).getAltitude() + "\n";
				fos.write(csvLine.getBytes());
			}
			fos.close();
		} catch (IOException e) {
			Toast.makeText(appGlobals.appContext, "Unable to create CSV file",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing and global updates as loadCsv, but the file is <startTimeMillis>.csv, so the
	 * track loaded depends on the current startTimeMillis.
	 */
	public static boolean loadWorkout() {
		FileInputStream inCsv = null;
		BufferedReader brCSV = null;
		String strLine = null;
		File fileCsv = new File(appGlobals.externalFilesDir,
				String.valueOf(appGlobals.startTimeMillis) + ".csv");
		boolean loaded = false;

		if (fileCsv.exists()) {
			loaded = true;
			try {
				inCsv = new FileInputStream(fileCsv);
				InputStreamReader inputStreamReaderCSV = new InputStreamReader(
						inCsv);
				brCSV = new BufferedReader(inputStreamReaderCSV);
				// Skip the header line
				strLine = brCSV.readLine();
				strLine = brCSV.readLine();
			} catch (IOException e2) {
				Toast.makeText(appGlobals.appContext,
						"Unable to read CSV file, check format",
						Toast.LENGTH_SHORT).show();
				e2.printStackTrace();
			}
			appGlobals.totalDistance = 0;
			appGlobals.activeSeconds = 0;
			appGlobals.trackPoints.clear();
			String[] RowData;
			Integer counter = 0;
			while (strLine != null) {
				RowData = strLine.split(",");

				Long timestamp = Long.parseLong(RowData[0]);
				Double latitude = Double.parseDouble(RowData[1]);
				Double longitude = Double.parseDouble(RowData[2]);
				Double elevation = Double.parseDouble(RowData[3]);

				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setTime(timestamp);
				l.setLatitude(latitude);
				l.setLongitude(longitude);
				l.setAltitude(elevation);

				appGlobals.trackPoints.add(l);

				counter++;
				if (counter > 1) {
					appGlobals.totalDistance = appGlobals.totalDistance
							+ appGlobals.trackPoints.get(counter - 1)
									.distanceTo(
											appGlobals.trackPoints
													.get(counter - 2));
				}

				try {
					strLine = brCSV.readLine();
				} catch (IOException e) {
					e.printStackTrace();
					strLine = null;
				}
			}

			if (appGlobals.trackPoints.size() > 0) {
				appGlobals.firstLocation = appGlobals.trackPoints.get(0);
				appGlobals.lastLocation = appGlobals.trackPoints
						.get(appGlobals.trackPoints.size() - 1);
			}

			try {
				inCsv.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return loaded;
	}

	/**
	 * Replaces <startTimeMillis>.gpx with a single unsplit segment that has no src element. An
	 * empty list leaves any existing file untouched.
	 */
	public static void exportGpx(List<Location> locations) {
		if (locations.size() > 0) {
			String gpxFileName = appGlobals.startTimeMillis + ".gpx";
			WorkoutStore.writeGpx(locations, gpxFileName);
		}
	}

	/**
	 * Writes <startTimeMillis>.txt as one comma-separated line: start date, exercise, label,
	 * duration text, start and end millis, first latitude and longitude, last latitude and
	 * longitude, and distance. As a side effect it sets durationText and distancePreference.
	 */
	public static boolean saveSummary() {
		boolean saved = false;
		String distance = String.valueOf(appGlobals.totalDistance);
		String summaryLine = displayFormat.format(appGlobals.startDate) + ",";
		// The millisecond difference is cast to int before division, so spans above
		// Integer.MAX_VALUE ms wrap. For example, 3725000 ms gives 3725 s, which is 1 h, 2 min and
		// 5 s, shown as "01:02:05".
		Integer time = Integer.valueOf((int) (appGlobals.endTimeMillis - appGlobals.startTimeMillis)) / 1000;
		Integer seconds = time % 60;
		Integer minutes = (time / 60) % 60;
		// Hours are taken modulo 60, so a span of 61 hours shows as 01.
		Integer hours = (time / 3600) % 60;
		// The formatted elapsed time is stored in durationText and written to the summary as
		// such.
		appGlobals.durationText =  String.format("%02d",hours) + ":" + String.format("%02d",minutes) + ":" + String.format("%02d",seconds);
		if (distance == null) {
			distance = "0";
		}

		// generatePacePoints later parses this text with Float.valueOf as its fallback distance.
		appGlobals.distancePreference = distance;

		summaryLine += appGlobals.exercise + ",";
		summaryLine += appGlobals.exerciseLabel + ",";
		summaryLine += appGlobals.durationText + ",";
		summaryLine += appGlobals.startTimeMillis + ",";
		summaryLine += appGlobals.endTimeMillis + ",";

		// Reads the global trackPoints, not a list argument. An empty track throws here, before
		// the file is opened, and the exception is not caught.
		Integer limit = appGlobals.trackPoints.size() - 1;
		summaryLine += appGlobals.trackPoints.get(0).getLatitude() + "," + appGlobals.trackPoints.get(0).getLongitude() + "," + appGlobals.trackPoints.get(limit).getLatitude() + "," + appGlobals.trackPoints.get(limit).getLongitude() + ",";
		summaryLine += appGlobals.distancePreference + "\n";

		FileOutputStream fos;
		try {
			File file = new File(appGlobals.externalFilesDir,
					String.valueOf(appGlobals.startTimeMillis) + ".txt");
			fos = new FileOutputStream(file);
			fos.write(summaryLine.getBytes());
			fos.close();
			saved = true;
		} catch (Exception e) {
			Toast.makeText(appGlobals.appContext, "Failed to save workout",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		return saved;
	}

	/**
	 * Returns the first line of <startTimeMillis>.txt, or null if the file is missing or can't be
	 * read.
	 */
	public static String readSummary() {
		String summary = null;
		FileInputStream inCsv = null;
		BufferedReader brCSV = null;
		File fileCsv = null;
		try {
			fileCsv = new File(appGlobals.externalFilesDir,
					String.valueOf(appGlobals.startTimeMillis) + ".txt");
			inCsv = new FileInputStream(fileCsv);
			InputStreamReader inputStreamReaderCSV = new InputStreamReader(inCsv);
			brCSV = new BufferedReader(inputStreamReaderCSV);
			summary = brCSV.readLine();
			inCsv.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return summary;
	}

	/**
	 * Takes the start and end times from the first and last locations, then writes the summary
	 * under the new startTimeMillis. saveSummary reads appGlobals.trackPoints rather than
	 * listLocation, so that list must be non-empty too. An empty argument changes nothing.
	 */
	public static void updateWorkoutTimes(List<Location> listLocation){
		if (listLocation.size() > 0){
            appGlobals.startTimeMillis = listLocation.get(0).getTime();
            appGlobals.endTimeMillis = listLocation.get(listLocation.size() - 1).getTime();
            appGlobals.startCalendar = Calendar.getInstance();
            appGlobals.endCalendar = Calendar.getInstance();
            appGlobals.endCalendar.setTimeInMillis(appGlobals.endTimeMillis);
            appGlobals.startCalendar.setTimeInMillis(appGlobals.startTimeMillis);
            appGlobals.endDate = appGlobals.endCalendar.getTime();
            appGlobals.startDate = appGlobals.startCalendar.getTime();
			saveSummary();
		}
	}

}
