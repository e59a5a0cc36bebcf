/*
 * On each broadcast, starts MyService through the application context when a workout is started
 * and isServiceRunning reports the service as not running; otherwise it only logs the state.
 */
package com.lanmelix.imaxintervaltrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceWatcher extends BroadcastReceiver{


	@Override
	public void onReceive(Context context, Intent intent) {
		AppGlobalVariables n = AppGlobalVariables.getInstance();
		Intent myIntent = new Intent(context, MyService.class);
		Log.d("ServiceWatcher", "on received");
		if (n.workoutStarted) {
			if (!n.isServiceRunning(MyService.class)) {
				// The intent is built with the receiver's context but started through appContext.
				n.appContext.startService(myIntent);
				Log.d("ServiceWatcher", "MyService isn't active");
			}
			else
				Log.d("ServiceWatcher", "MyService is active");
		}
		else {
			Log.d("ServiceWatcher", "App isn't active");
		}
	}
}
