package com.lanmelix.imaxintervaltrainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Lets the user pick a saved workout with FileBrowser, then opens file_operations on the chosen
 * file. Closes itself either way, so Back returns to the screen that opened it.
 */
public class WorkoutChooser extends Activity {

	static final int PICK_WORKOUT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			startActivityForResult(new Intent(this, FileBrowser.class), PICK_WORKOUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_WORKOUT && resultCode == RESULT_OK && data != null) {
			Intent operations = new Intent(this, file_operations.class);
			operations.setData(data.getData());
			startActivity(operations);
		}
		finish();
	}
}
