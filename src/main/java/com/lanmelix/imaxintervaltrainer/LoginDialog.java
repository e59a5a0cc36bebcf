package com.lanmelix.imaxintervaltrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanmelix.client.Account2;
import com.lanmelix.client.AccountHolder;
import com.lanmelix.client.WebClient;
import com.lanmelix.endomondo.EndomondoClient;
import com.lanmelix.endomondo.SyncClient;
import com.lanmelix.session.GarminSession;
import com.lanmelix.session.UserAccount;

/**
 * Asks for the user and password of "runtastic", "endomondo" or "garmin", stores them under the
 * keys the uploads read (runUser/runPass, endoUser/endoPass, garminUser/garminPass) and signs in.
 * A successful sign-in sets prefRuntasticOk / prefEndomondoOk / prefGarminOk and the user id keys
 * MainActivity reads (runtasticuser, endomondouser); a refused one clears the flag.
 */
public class LoginDialog {

	/**
	 * Shows the dialog, filled with the stored user and password. The sign-in runs when the user
	 * confirms, so the value returned is whether the service was signed in when the dialog opened.
	 */
	public static boolean showLoginDialog(final Context context, String user, String password, final String service) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText userText = new EditText(context);
		userText.setHint("User (email)");
		userText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if (!user.equals("unset")) userText.setText(user);
		final EditText passText = new EditText(context);
		passText.setHint("Password");
		passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (!password.equals("unset")) passText.setText(password);
		layout.addView(userText);
		layout.addView(passText);

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Sign in to " + service);
		alert.setView(layout);
		alert.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean ok = signIn(context, service, userText.getText().toString().trim(), passText.getText().toString());
				Toast.makeText(context, ok ? "Connected with " + service : "Unable to sign in to " + service
						+ ". Check user and password", Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();

		return prefs.getBoolean(service.equals("runtastic") ? "prefRuntasticOk"
				: service.equals("endomondo") ? "prefEndomondoOk" : "prefGarminOk", false);
	}

	static boolean signIn(Context context, String service, String user, String password) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		boolean ok = false;
		if (service.equals("runtastic")) {
			editor.putString("runUser", user);
			editor.putString("runPass", password);
			AppGlobalVariables.runtasticClient = new WebClient(user, password);
			Account2 account = WebClient.login(context);
			AccountHolder.setCurrent(account);
			ok = account != null;
			if (ok) {
				AppGlobalVariables.runtasticUserId = account.getUserId();
				editor.putString("runtasticuser", account.getUserId());
			}
			AppGlobalVariables.runtasticOk = ok;
			editor.putBoolean("prefRuntasticOk", ok);
		} else if (service.equals("endomondo")) {
			editor.putString("endoUser", user);
			editor.putString("endoPass", password);
			AppGlobalVariables.endomondoClient = new EndomondoClient(user, password);
			SyncClient session = EndomondoClient.login(context);
			ok = session != null;
			if (ok) {
				AppGlobalVariables.endomondoSession = session;
				AppGlobalVariables.endomondoUserId = session.getUserId();
				editor.putString("endomondouser", session.getUserId());
			}
			AppGlobalVariables.endomondoOk = ok;
			editor.putBoolean("prefEndomondoOk", ok);
		} else if (service.equals("garmin")) {
			editor.putString("garminUser", user);
			editor.putString("garminPass", password);
			AppGlobalVariables.garminSession = new GarminSession(user, password);
			UserAccount account = AppGlobalVariables.garminSession.login(context);
			ok = account != null;
			if (ok) AppGlobalVariables.garminAccount = account;
			AppGlobalVariables.garminOk = ok;
			editor.putBoolean("prefGarminOk", ok);
		}
		editor.commit();
		return ok;
	}

}
