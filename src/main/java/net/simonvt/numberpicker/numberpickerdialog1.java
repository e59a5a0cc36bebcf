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
 * Picks one number (the laps) for the setting named by the extra "type": it goes to WorkoutSettings.minutes under that
 * key and as a string to the preference named by the extra "n1"; then the screen closes.
 */
public class numberpickerdialog1 extends Activity {

	String type;
	String valueKey;

	NumberPicker valuePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.numberpickerdialog1);

		type = getIntent().getStringExtra("type");
		valueKey = getIntent().getStringExtra("n1");
		String title = getIntent().getStringExtra("title");
		setTitle(title);
		((TextView) findViewById(R.id.pickerTitle)).setText(title);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		valuePicker = (NumberPicker) findViewById(R.id.numberPicker1);
		valuePicker.setMinValue(0);
		valuePicker.setMaxValue(99);
		valuePicker.setValue(Integer.parseInt(prefs.getString(valueKey, "1")));

		Button okButton = (Button) findViewById(R.id.pickerOk);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				store(valuePicker.getValue());
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * As the workout screens load it: 0 is kept in the preference, while the map gets 1 with the
	 * flag in WorkoutSettings.enabled set.
	 */
	void store(int value) {
		WorkoutSettings.minutes.put(type, value);
		if (60 * WorkoutSettings.minutes.get(type) == 0) {
			WorkoutSettings.enabled.put(type, true);
			WorkoutSettings.minutes.put(type, 1);
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(valueKey, String.valueOf(value));
		editor.commit();
	}
}
