/*
 * Presents the current workout settings in the sethiit layout as six summaries, each with a button
 * that opens a number picker. Every click plays a beep from one ToneGenerator created on first
 * use, then fills one of two reused intents with a type key, a title and preference names and
 * starts it with request code 1. When a picker, the user settings screen or the workout type list
 * returns, onActivityResult rebuilds all summaries from shared preferences and the static
 * WorkoutSettings maps. onDestroy releases the tone generator if it was ever created.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.NumberFormat;

import net.simonvt.numberpicker.WorkoutSettings;
import net.simonvt.numberpicker.numberpickerdialog;
import net.simonvt.numberpicker.numberpickerdialog1;

public class ShowWorkout extends Activity {

	/**
	 * Written only by refreshSummaries; all must be bound before its first call in onCreate.
	 */
	TextView exerciseText;
	TextView warmUpText;
	TextView coolDownText;
	TextView lapTimeText;
	TextView lapsText;
	TextView intervalText;

	/**
	 * One picker button per timed summary plus one for laps.
	 */
	ImageButton warmUpButton;
	ImageButton coolDownButton;
	ImageButton lapTimeButton;
	ImageButton lapsButton;
	ImageButton intervalButton;


	/**
	 * Working string for refreshSummaries; each section overwrites it first, so no text leaks
	 * between rows.
	 */
	String summaryBuffer;
	Intent userSettingsIntent;
	/**
	 * Two-value picker intent reused by four buttons; each handler sets all four extras, so
	 * earlier values are always replaced.
	 */
	Intent numberPickerIntent;
	Intent numberPicker1Intent;
	/**
	 * Stays null until a button is pressed; all handlers share it and onDestroy releases it.
	 */
	ToneGenerator toneG;
	
	SharedPreferences prefs;

	Uri pendingUri = null;

	/**
	 * Instance formatter whose two-digit minimum is set in onCreate.
	 */
	NumberFormat numberFormat = NumberFormat.getInstance();
	
	/**
	 * Rebuilds each summary as "first:second" from WorkoutSettings.minutes and WorkoutSettings.seconds; with two minimum digits 5 and 3
	 * show "05:03".
	 */
	private void refreshSummaries() {
		
		//exercise summary
		summaryBuffer = prefs.getString("prefExercise", "Run");
		// "Run" is shown until a prefExercise value exists.
		exerciseText.setText(summaryBuffer);
		
		//warmUp summary
		summaryBuffer = "";
		// Each key read here must exist in the map, since NumberFormat.format throws
		// IllegalArgumentException on a null value.
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.minutes.get("WarmUp")) + ":");		
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.seconds.get("WarmUp")));
		warmUpText.setText(summaryBuffer);
		
		//coolDown summary
		summaryBuffer = "";
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.minutes.get("CoolDown")) + ":");		
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.seconds.get("CoolDown")));
		coolDownText.setText(summaryBuffer);
		
		//lapTime summary
		summaryBuffer = "";
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.minutes.get("LapTime")) + ":");
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.seconds.get("LapTime")));
		lapTimeText.setText(summaryBuffer);
		
		//laps summary
		summaryBuffer = "";
		// Laps reads only WorkoutSettings.minutes, because the one-value picker sets a single number.
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.minutes.get("Laps")));
		lapsText.setText(summaryBuffer);
		
		//interval summary
		summaryBuffer = "";
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.minutes.get("Int")) + ":");
		summaryBuffer = summaryBuffer.concat(numberFormat.format(WorkoutSettings.seconds.get("Int")));
		intervalText.setText(summaryBuffer);
		
	}

	private void openUserSettings() {
		userSettingsIntent = new Intent(this, UserSettingActivityOri.class);
		startActivityForResult(userSettingsIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code other than 1 is ignored; resultCode is not checked, so a cancelled
		// picker still triggers a refresh.
		switch(requestCode){
		
		//userSettings result		
		case(1) :
				refreshSummaries();
				break;
		default:
			break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Obtained before super.onCreate; refreshSummaries further down needs it to be set.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sethiit);

		exerciseText = (TextView) findViewById(R.id.resumo1);
		warmUpText = (TextView) findViewById(R.id.resumo2);
		warmUpButton = (ImageButton) findViewById(R.id.imageButton1);
		coolDownText = (TextView) findViewById(R.id.resumo3);
		coolDownButton = (ImageButton) findViewById(R.id.imageButton2);
		lapTimeText = (TextView) findViewById(R.id.resumo4);
		lapTimeButton = (ImageButton) findViewById(R.id.imageButton3);
		lapsText = (TextView) findViewById(R.id.resumo5);
		lapsButton = (ImageButton) findViewById(R.id.imageButton4);
		intervalText = (TextView) findViewById(R.id.resumo6);
		intervalButton = (ImageButton) findViewById(R.id.imageButton5);
		
		// Both lookups are cast to Button, but only setOnClickListener is used, so View is enough.
		View setupButton = (Button) findViewById(R.id.setup);
		View doneButton = (Button) findViewById(R.id.button);
		
		// Padding must be set before refreshSummaries on the next lines, or single-digit values
		// would lose their leading zero.
		numberFormat.setMinimumIntegerDigits(2);
		
		// Initial fill; afterwards the views change only through onActivityResult.
		refreshSummaries();

		// Created once; the laps button uses the one-value picker, the others the two-value one.
		numberPickerIntent = new Intent(this, numberpickerdialog.class);
		numberPicker1Intent = new Intent(this, numberpickerdialog1.class);
		
		//botao para o setup utilizando as telas do usersettingactivityori.java
		setupButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The first press of any button creates the generator, and later presses reuse it.
				if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
				
				openUserSettings();
			}
		});
		
		//fecha activity
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);

				// No result is set, so the calling activity sees RESULT_CANCELED.
				finish();				
			}
		});
		
		warmUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
				
				// "WarmUp" is the same key refreshSummaries uses for this row's minutes and
				// seconds.
				numberPickerIntent.putExtra("type", "WarmUp");
				numberPickerIntent.putExtra("title", " Warm Up Time ");
				numberPickerIntent.putExtra("n1","WarmUpMin");
				numberPickerIntent.putExtra("n2","WarmUpSec");
				// Request code 1 routes the return through refreshSummaries.
				startActivityForResult(numberPickerIntent, 1);
			}
		});
		//coolDown
		coolDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);

				numberPickerIntent.putExtra("type", "CoolDown");
				numberPickerIntent.putExtra("title", " Cool Down Time ");
				numberPickerIntent.putExtra("n1","CoolDownMin");
				numberPickerIntent.putExtra("n2","CoolDownSec");
				startActivityForResult(numberPickerIntent, 1);
			}
		});
		//lapTime
		lapTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);

				numberPickerIntent.putExtra("type", "LapTime");
				numberPickerIntent.putExtra("title", " Lap Time ");
				// Lap time passes prefMin and prefSec instead of names derived from its type key.
				numberPickerIntent.putExtra("n1","prefMin");
				numberPickerIntent.putExtra("n2","prefSec");
				startActivityForResult(numberPickerIntent, 1);
			}
		});
		//laps
		lapsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);

				// Only n1 is set, since this picker edits the single Laps value.
				numberPicker1Intent.putExtra("type", "Laps");
				numberPicker1Intent.putExtra("title", " Number of Laps ");
				numberPicker1Intent.putExtra("n1","prefLaps");
				startActivityForResult(numberPicker1Intent, 1);
			}
		});
		//interval
		intervalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);

				numberPickerIntent.putExtra("type", "Int");
				// Interval uses the type key Int, the same key the interval summary reads.
				numberPickerIntent.putExtra("title", " Interval Time ");
				numberPickerIntent.putExtra("n1","prefIntMin");
				numberPickerIntent.putExtra("n2","prefIntSec");
				startActivityForResult(numberPickerIntent, 1);
			}
		});
	}

	/**
	 * The shared sethiit layout calls this to open the list of workout types.
	 */
	public void set_workout_type(View view) {
		// Code 1 brings control back to onActivityResult, which re-reads the prefExercise value
		// that SetWorkoutTypeNew stores.
		startActivityForResult(new Intent(this, SetWorkoutTypeNew.class), 1);
	}

	/**
	 * Releases the tone generator the buttons share.
	 */
	@Override
	protected void onDestroy() {
		// The null check covers a screen closed before any button created the generator.
		if (toneG != null) toneG.release();
		super.onDestroy();
	}

}
