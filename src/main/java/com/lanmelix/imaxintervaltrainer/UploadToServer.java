package com.lanmelix.imaxintervaltrainer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.lanmelix.endomondo.FileUploader;

import java.net.HttpURLConnection;

/**
 * Sends the file given as the intent data to the app's server through FileUploader, which leaves
 * "<file>.upload" beside it once the server took it. Without a connection nothing is sent. Finishes
 * at once, with RESULT_OK only when the file went up.
 */
public class UploadToServer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri fileUri = getIntent().getData();
		int result = RESULT_CANCELED;
		if (AppGlobalVariables.internetChecker.checkConnection()) {
			if (new FileUploader().uploadFromUri(fileUri) == HttpURLConnection.HTTP_OK) {
				Toast.makeText(this, fileUri.getLastPathSegment() + " uploaded", Toast.LENGTH_SHORT).show();
				result = RESULT_OK;
			}
		} else
			Toast.makeText(this, "Internet Not Available", Toast.LENGTH_LONG).show();
		setResult(result);
		finish();
	}
}
