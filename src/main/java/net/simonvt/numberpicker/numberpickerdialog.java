package net.simonvt.numberpicker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanmelix.imaxintervaltrainer.R;

/**
 * Picks minutes and seconds for the setting named by the extra "type". The values go to
 * WorkoutSettings.minutes and WorkoutSettings.seconds under that key, the on/off flag to
 * WorkoutSettings.enabled, and as strings to the preferences named by the extras "n1" and "n2";
 * then the screen closes.
 */
public class numberpickerdialog extends Activity {

	String type;
	String minutesKey;
	String secondsKey;

	NumberPicker minutesPicker;
	NumberPicker secondsPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.numberpickerdialog);

		type = getIntent().getStringExtra("type");
		minutesKey = getIntent().getStringExtra("n1");
		secondsKey = getIntent().getStringExtra("n2");
		String title = getIntent().getStringExtra("title");
		setTitle(title);
		((TextView) findViewById(R.id.pickerTitle)).setText(title);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		minutesPicker = (NumberPicker) findViewById(R.id.numberPicker1);
		minutesPicker.setMinValue(0);
		minutesPicker.setMaxValue(59);
		minutesPicker.setValue(WorkoutSettings.minutes.containsKey(type) ? WorkoutSettings.minutes.get(type)
				: Integer.parseInt(prefs.getString(minutesKey, "0")));

		secondsPicker = (NumberPicker) findViewById(R.id.numberPicker2);
		secondsPicker.setMinValue(0);
		secondsPicker.setMaxValue(59);
		secondsPicker.setValue(WorkoutSettings.seconds.containsKey(type) ? WorkoutSettings.seconds.get(type)
				: Integer.parseInt(prefs.getString(secondsKey, "0")));

		Button okButton = (Button) findViewById(R.id.pickerOk);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				store(minutesPicker.getValue(), secondsPicker.getValue());
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * The maps are set before the preferences are written, so a preference listener that reads
	 * them (the auto lap summary) sees the new time.
	 */
	void store(int minutes, int seconds) {
		WorkoutSettings.minutes.put(type, minutes);
		WorkoutSettings.seconds.put(type, seconds);
		WorkoutSettings.enabled.put(type, 60 * minutes + seconds > 0);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(minutesKey, String.valueOf(minutes));
		editor.putString(secondsKey, String.valueOf(seconds));
		editor.commit();
	}
}
