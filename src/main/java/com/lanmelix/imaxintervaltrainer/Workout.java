/*
 * Turns a recorded GPX file into workout statistics. The constructor only builds the path under
 * the external files folder; load() must then be called. load parses the file with GpxParser and
 * walks each segment's points in consecutive pairs, summing distance with Location.distanceTo,
 * climb and duration. It also fills locations and cuts the distance into 1, 5 and 10 km splits.
 * Totals accumulate across segments, and the start and end fields come from the first and last
 * segment.
 */
package com.lanmelix.imaxintervaltrainer;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lanmelix.tracking.GpxParser;
import com.lanmelix.tracking.TimedPosition;

import java.util.ArrayList;
import java.util.List;

public class Workout   {
	AppGlobalVariables appGlobals;
	public List<Split> kmSplits;
	public List<Split> fiveKmSplits;
	public List<Split> tenKmSplits;

	public Long totalDuration;
	public Double totalDistance;
	public Double totalElevationGain;
	public String startLatitude;
	public String startLongitude;
	public String endLatitude;
	public String endLongitude;
	private String path;

	/**
	 * One stretch of a track: distance in metres as returned by distanceTo, and duration in the
	 * track's timestamp units.
	 */
	public class Split {
		long duration;
		double distance;

		public Split() {
			this.duration = 0;
			this.distance = 0;
		}

		public double averageSpeed() {
			// Metres per second times 3.6 gives km/h. Example: 1000 m over 300000 ms is 1000 / 300
			// * 3.6 = 12 km/h.
			return this.distance / (this.duration / 1000.0) * 3.6; // assuming that the duration timestamp is in milliseconds
			
		}
	}

	public GpxParser trackFile;
	/**
	 * For each segment, one entry for its first point and one for each later point, in track
	 * order.
	 */
	public List<Location> locations;
	public String title;
	/**
	 * Used as scratch values while load walks the points; after a successful load they hold the
	 * first segment's start and the last segment's end.
	 */
	public  Long startTime; 
	public  Long endTime;
	Context context;

	public Workout(String recorded_file) {
		appGlobals = AppGlobalVariables.getInstance();
		context = appGlobals.appContext;
		kmSplits = new ArrayList<Split>();
		fiveKmSplits = new ArrayList<Split>();
		tenKmSplits = new ArrayList<Split>();
		title = null;
		totalDistance = 0.0;
		totalDuration = (long) 0;
		totalElevationGain = 0.0;
		locations = new ArrayList<Location>();
		path = appGlobals.externalFilesDir +"/"+ recorded_file;

	}

	public boolean load() {
		GpxParser.TrackSegment[] segments;

		Double totalElevation = 0.0;
		Double accumulatedDistance = 0.0;
		Double segmentDistance = 0.0;
		Double segmentElevation = 0.0;
		Integer totalCount = 0;
		Double elevation1;
		Double elevation2;

		
		trackFile = new GpxParser(path);
		// If parsing fails, load returns false and every field keeps its constructor value.
		if (trackFile.parse()) {
			segments = trackFile.getSegments();
			// Requires at least one segment; the title comes from the first one.
			this.title = segments[0].getName();
			for (int i = 0; i < segments.length; i++) {
				TimedPosition[] points;
				points = segments[i].getPositions();
				// The start fields hold the first point of the first segment.
				Double latitude1 = points[0].getLatitude();
				if (i == 0) startLatitude = String.valueOf(latitude1);
				Double longitude1 = points[0].getLongitude();
				if (i == 0) startLongitude = String.valueOf(longitude1);
				// get start time for each segment
				startTime = segments[i].getStartTime();
				endTime = segments[i].getEndTime();
				// Segment duration comes from the segment's own start and end times, not from the
				// point timestamps that are summed in the splits.
				Long segmentDuration = endTime - startTime;
				segmentDistance = 0.0;
				segmentElevation = 0.0;
				Split kmSplit = new Split();
				Split fiveKmSplit = new Split();
				Split tenKmSplit = new Split();
				Location SegmentInitialSectionLocation = new Location(
						LocationManager.NETWORK_PROVIDER);
				SegmentInitialSectionLocation.setLongitude(longitude1);
				SegmentInitialSectionLocation.setLatitude(latitude1);
				SegmentInitialSectionLocation.setTime(startTime);
				locations.add(SegmentInitialSectionLocation);
				
				for (int j = 1; j < points.length; j++) {
					Location location1 = new Location(
							LocationManager.NETWORK_PROVIDER);
					Location location2 = new Location(
							LocationManager.NETWORK_PROVIDER);
					latitude1 = points[j].getLatitude();
					longitude1 = points[j].getLongitude();
					endTime = points[j].getTimestamp();
					Double latitude2 = points[j - 1].getLatitude();
					Double longitude2 = points[j - 1].getLongitude();
					startTime = points[j - 1].getTimestamp();

					location2.setLongitude(longitude2);
					location2.setLatitude(latitude2);
					location2.setTime(startTime);
					location1.setLongitude(longitude1);
					location1.setLatitude(latitude1);
					location1.setTime(endTime);

					segmentDistance += location1.distanceTo(location2);

					// Altitude is tested on point j only, and only rises count: altitudes 100,
					// 103, 101 add 3 to the gain, not 5.
					if (points[j].isAltitudeSet()) {
						elevation1 = points[j - 1].getAltitude();
						elevation2 = points[j].getAltitude();
						if (Double.compare(elevation2, elevation1) > 0) // means
																		// uphill.
							segmentElevation += elevation2 - elevation1;

					}
					locations.add(location1);
					totalCount++;
					// A split is closed on the step after it reaches the threshold. That closing
					// step's distance and time start the next split.
					if (kmSplit.distance >= 1000) {
						// Example with 400 m steps: the split reaches 1200 m after three steps and
						// is closed on the fourth step, whose 400 m opens the next split, so
						// closed splits overshoot the threshold.
						kmSplits.add(kmSplit);
						kmSplit = new Split();
					}
					kmSplit.distance += location1.distanceTo(location2);
					kmSplit.duration += (endTime - startTime);

					if (fiveKmSplit.distance >= 5000) {
						fiveKmSplits.add(fiveKmSplit);
						fiveKmSplit = new Split();
					}
					fiveKmSplit.distance += location1.distanceTo(location2);
					fiveKmSplit.duration += (endTime - startTime);

					if (tenKmSplit.distance >= 10000) {
						tenKmSplits.add(tenKmSplit);
						tenKmSplit = new Split();
					}
					tenKmSplit.distance += location1.distanceTo(location2);
					tenKmSplit.duration += (endTime - startTime);
				}

				// Each segment's unfinished splits are stored here, so splits never span two
				// segments. The last split of each segment may be short, or zero for a one-point
				// segment.
				kmSplits.add(kmSplit);
				fiveKmSplits.add(fiveKmSplit);
				tenKmSplits.add(tenKmSplit);
				
				
				// Overwritten for every segment, so the last segment's last point wins; for a
				// one-point segment it is that point.
				endLatitude = String.valueOf(latitude1);
				endLongitude = String.valueOf(longitude1);

				totalDistance += segmentDistance;
				totalElevationGain += segmentElevation;
				totalDuration += segmentDuration;
			
			}
			startTime = segments[0].getStartTime();
			endTime = segments[segments.length -1].getEndTime();
			
			return true;
		}
		return false;

	}

}
