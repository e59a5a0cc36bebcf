/*
 * Shows a workout's settings as six text summaries and lets the user edit each one. Each image
 * button beeps through one lazily created ToneGenerator, fills a reused picker intent with a type
 * key, a title and one or two preference names, and starts it with request code 1. The setup
 * button opens UserSettingActivityOri the same way. When any of these activities returns,
 * onActivityResult calls refreshSummaries, which re-reads the exercise from shared preferences and
 * the times from the static WorkoutSettings maps. The tone generator lives until onDestroy
 * releases it.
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


public class SetHiit extends Activity {

	/**
	 * Summary views, written only by refreshSummaries; onCreate binds them all before its first
	 * call.
	 */
	TextView exerciseText;
	TextView warmUpText;
	TextView coolDownText;
	TextView lapTimeText;
	TextView lapsText;
	TextView intervalText;

	/**
	 * Each button opens a number picker for the matching summary; the laps button uses the
	 * one-value picker.
	 */
	ImageButton warmUpButton;
	ImageButton coolDownButton;
	ImageButton lapTimeButton;
	ImageButton lapsButton;
	ImageButton intervalButton;


	/**
	 * Scratch string for refreshSummaries; each section assigns or resets it first, so nothing
	 * carries over between sections or calls.
	 */
	String summaryBuffer;
	Intent userSettingsIntent;
	Intent numberPickerIntent;
	Intent numberPicker1Intent;
	/**
	 * Null until the first button press, then shared by every click handler and released in
	 * onDestroy.
	 */
	ToneGenerator toneG;
	
	SharedPreferences prefs;

	Uri pendingUri = null;

	/**
	 * Per-instance formatter; onCreate sets two minimum integer digits on it before the first
	 * summary is built.
	 */
	NumberFormat numberFormat = NumberFormat.getInstance();
	
	/**
	 * Rebuilds every summary from current data, so it can be called any number of times; each key
	 * read here must exist in the WorkoutSettings maps, because NumberFormat.format rejects null
	 * with an IllegalArgumentException.
	 */
	private void refreshSummaries() {
		
		//exercise summary
		summaryBuffer = prefs.getString("prefExercise", "Run");
		// Falls back to "Run" when no prefExercise value has been stored yet.
		exerciseText.setText(summaryBuffer);
		
		//warmUp summary
		summaryBuffer = "";
		// The map WorkoutSettings.minutes holds the first value and WorkoutSettings.seconds the second for each key, shown as
		// "first:second"; with two minimum digits 5 and 3 give "05:03".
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
		// Laps uses a single value, so only WorkoutSettings.minutes is read and no colon is added.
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
		// Only the request code is checked and resultCode and data are ignored, so summaries
		// refresh even when the started activity was cancelled; every launch here uses code 1, and
		// code 2 gets the same handling.
		switch(requestCode){
		
		//userSettings result		
		case(1) :
				refreshSummaries();
				break;
		case(2) :
				refreshSummaries();
				break;
		default:
			break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Fetched before super.onCreate; it only has to exist before refreshSummaries runs further
		// down.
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
		
		// Cast to Button but kept as View, which is all setOnClickListener needs.
		View setupButton = (Button) findViewById(R.id.setup);
		View doneButton = (Button) findViewById(R.id.button);
		
		// Must come before refreshSummaries, otherwise a warm-up of 5 and 3 would show as "5:3".
		numberFormat.setMinimumIntegerDigits(2);
		
		// Fills the views once at start; later updates come only from onActivityResult.
		refreshSummaries();

		// Both intents are built once and reused: each handler rewrites the same extra keys before
		// launching, so a click never carries another button's values.
		numberPickerIntent = new Intent(this, numberpickerdialog.class);
		numberPicker1Intent = new Intent(this, numberpickerdialog1.class);
		
		//botao para o setup utilizando as telas do usersettingactivityori.java
		setupButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Created on the first press of any button, then reused by all handlers.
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

				// Closes without calling setResult, so a caller waiting for a result receives
				// RESULT_CANCELED.
				finish();				
			}
		});
		
		warmUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
				
				// The type value matches the WorkoutSettings key that refreshSummaries reads for
				// the warm-up row.
				numberPickerIntent.putExtra("type", "WarmUp");
				numberPickerIntent.putExtra("title", " Warm Up Time ");
				numberPickerIntent.putExtra("n1","WarmUpMin");
				numberPickerIntent.putExtra("n2","WarmUpSec");
				// Request code 1 makes onActivityResult rebuild the summaries when the picker
				// closes.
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
				// Lap time passes prefMin and prefSec rather than names built from its type key
				// like the warm-up and cool-down buttons.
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

				// Uses the single-value picker and sets only n1, matching the lone number
				// refreshSummaries shows for Laps.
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
				// The title reads Rest Time, while the type key is Int, the key the interval
				// summary reads.
				numberPickerIntent.putExtra("title", " Rest Time ");
				numberPickerIntent.putExtra("n1","prefIntMin");
				numberPickerIntent.putExtra("n2","prefIntSec");
				startActivityForResult(numberPickerIntent, 1);
			}
		});
	}
	
	/**
	 * Public with a View parameter, the signature a layout onClick attribute needs; nothing in
	 * this class calls it directly.
	 */
	public void set_workout_type(View view) {
		//update workout type
		Intent intent = new Intent(this, SetWorkoutTypeNew.class);
		// Code 1 makes onActivityResult re-read prefExercise, which SetWorkoutTypeNew stores
		// before it finishes.
		startActivityForResult(intent, 1);
	}

	/**
	 * Releases the tone generator the buttons share.
	 */
	@Override
	protected void onDestroy() {
		// toneG is still null if no button was ever pressed, so the check avoids a
		// NullPointerException.
		if (toneG != null) toneG.release();
		super.onDestroy();
	}

}
