/*
 * On any broadcast it receives, starts MyService if the shared state says a workout is running.
 */
package com.lanmelix.imaxintervaltrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BootWatcher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		// workoutStarted is static and is filled only once the application's onCreate has run
		// initialize.
		AppGlobalVariables.getInstance();
		if (AppGlobalVariables.workoutStarted) {
			Toast.makeText(AppGlobalVariables.appContext, "starting trainer service",
					Toast.LENGTH_SHORT).show();
    		context.startService(new Intent(context, MyService.class));
    	}
    }
}
