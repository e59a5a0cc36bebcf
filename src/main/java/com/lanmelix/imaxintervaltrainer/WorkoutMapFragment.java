package com.lanmelix.imaxintervaltrainer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The map page of ViewMap_fragment: shows the summary of the workout record and the route on the
 * map, which MapReadyCallback hands to the activity's drawTrack. setLayoutId, setWorkoutRecord
 * and setWorkoutFileName only take effect if called before the view is created.
 */
public class WorkoutMapFragment extends Fragment {
	TextView workoutName, workoutElevation, workoutResume, workoutDistance, workoutDuration, workoutSpeed;
	View rootView;

	public int layoutId = R.layout.viewmap;
	String workoutRecord;
	String workoutFileName;
	AppGlobalVariables globals = AppGlobalVariables.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(layoutId, container, false);
		ViewMap_fragment activity = (ViewMap_fragment) getActivity();

		workoutName = (TextView) rootView.findViewById(R.id.workout);
		workoutElevation = (TextView) rootView.findViewById(R.id.workoutdate);
		workoutResume = (TextView) rootView.findViewById(R.id.workoutresume);
		workoutDistance = (TextView) rootView.findViewById(R.id.workoutdistance);
		workoutDuration = (TextView) rootView.findViewById(R.id.workoutduration);
		workoutSpeed = (TextView) rootView.findViewById(R.id.workoutspeed);
		// the activity's share and upload buttons read the labels and the record's fields
		activity.workoutName = workoutName;
		activity.workoutElevation = workoutElevation;
		activity.workoutResume = workoutResume;
		activity.workoutDistance = workoutDistance;
		activity.workoutDuration = workoutDuration;
		activity.workoutSpeed = workoutSpeed;
		try {
			showSummary(activity);
		} catch (Exception e) {
			Toast.makeText(AppGlobalVariables.appContext, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		activity.loadingDialog = ProgressDialog.show(activity, "", "Loading map...");
		((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(new MapReadyCallback(activity));
		return rootView;
	}

	/**
	 * The record is the summary line WorkoutStore writes: start date, exercise, label, elapsed
	 * time, start and end millis, first and last coordinates and the distance in metres (in 12
	 * fields when the distance was written in km with a decimal comma).
	 */
	private void showSummary(ViewMap_fragment activity) {
		String[] fields = workoutRecord.split(",");
		activity.activityType = fields[1];
		activity.workoutTitle = fields[2];
		activity.startTime = fields[0].substring(0, 8);
		activity.finishTime = new SimpleDateFormat("HH:mm:ss").format(new Date(Long.valueOf(fields[5])));
		String startDate = new SimpleDateFormat("EEEE, dd MMM/yy").format(new Date(Long.valueOf(fields[4])));
		long duration = Long.parseLong(fields[5]) - Long.parseLong(fields[4]);
		double distanceMeters;
		if (fields.length == 11) {
			distanceMeters = Double.parseDouble(fields[10]);
		} else {
			distanceMeters = Double.parseDouble(fields[10] + "." + fields[11]) * 1000;
		}
		String elevation = globals.database.getElevation(new File(workoutFileName).getName());
		DecimalFormat distanceFormat = new DecimalFormat("0.00");

		workoutName.setText(fields[1] + ":" + fields[2] + " on " + startDate);
		workoutDuration.setText("ACTIVE" + "\n" + AppUtils.formatDuration(duration));
		workoutResume.setText("START:" + activity.startTime + "| END:" + activity.finishTime);
		workoutDistance.setText("DISTANCE" + "\n" + distanceFormat.format(distanceMeters / 1000) + " Km");
		workoutElevation.setText("ELEVATION" + "\n" + elevation + " mts");
		workoutSpeed.setText(
				"SPEED" + "\n" + distanceFormat.format((distanceMeters / (duration / 1000)) * 3.6) + " km/h");
	}

	public void setLayoutId(int id) {
		layoutId = id;
	}

	public void setWorkoutRecord(String record) {
		workoutRecord = record;
	}

	public void setWorkoutFileName(String fileName) {
		workoutFileName = fileName;
	}
}
