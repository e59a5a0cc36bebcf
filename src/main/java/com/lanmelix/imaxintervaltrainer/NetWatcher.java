/*
 * Handles a received broadcast only while the shared AppGlobalVariables instance reports a started
 * workout. It shows a short toast saying whether the active network is connected, then asks for
 * MyService to be started.
 */
package com.lanmelix.imaxintervaltrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetWatcher extends BroadcastReceiver {

	@SuppressWarnings("static-access")
	@Override
	public void onReceive(Context context, Intent intent) {
		AppGlobalVariables n = AppGlobalVariables.getInstance();
		if (n.workoutStarted) {
		    ConnectivityManager cm =
			        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			    // getActiveNetworkInfo returns null when no network is active; in that case no
			    // toast is shown, but the service start below still runs.
			    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		    if (activeNetwork != null)
		    {
		         if (activeNetwork.isConnected()) 
		         {
		                // connected to the internet
		                Toast.makeText(n.appContext, "network enabled", Toast.LENGTH_SHORT).show();
		         }
		         else {
		             // not connected to the internet
		        	 	Toast.makeText(n.appContext, "network disabled", Toast.LENGTH_SHORT).show();
	      	    	}
	      	    }
		    
		    // Runs whatever the network state is, so every broadcast received during a workout
		    // requests MyService.
		    Intent myIntent = new Intent(context, MyService.class);
		    context.startService(myIntent);
		}
	}
}
