/*
 * Runs a watchdog in a started service that cannot be bound. It checks once on creation and then
 * every 60 seconds on its Handler; when the isstarted flag is true but MyService is not running,
 * it sets an alarm that starts MyService five seconds later. Destroying the service cancels the
 * pending check.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class CheckService extends Service {
    static AppGlobalVariables appGlobals;
	Handler handler = new Handler();
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public class LocalBinder extends Binder {
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("checkservice", "onstart");
		startChecks();
	}

	@Override
	public void onDestroy() {
		stopChecks();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, so the checks
		// resume.
		return START_STICKY;
	}


	private Runnable checkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				checkMyService();
			}
			finally
			{
				// Rescheduling in finally keeps the 60,000 ms cycle going even if a check throws.
				handler.postDelayed(checkRunnable, 60000);
			}
		}
	};

	private void scheduleRestart(int secondsLater)  {
		Intent intent = new Intent(this.getApplicationContext(), MyService.class);
		intent.setPackage(this.getPackageName());
		// FLAG_ONE_SHOT lets the intent fire once. ELAPSED_REALTIME counts from boot without
		// waking the device, so secondsLater 5 means 5000 ms.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + secondsLater*1000, pendingIntent);
		Log.d("CheckService", "starting MyService");
	}

	private void checkMyService()
	{
		Log.d("CheckService", "running");
		appGlobals = AppGlobalVariables.getInstance();
		 SharedPreferences preferences = appGlobals.appContext.getSharedPreferences("SharedPreferences", Context.MODE_MULTI_PROCESS);        
		 // A missing key defaults to true, so the check still restarts MyService when the flag is
		 // absent.
		 boolean appRunning = preferences.getBoolean("isstarted", true); 
		if (appRunning) {
			if (!appGlobals.isServiceRunning(MyService.class)){
				scheduleRestart(5);
				Log.d("CheckService", "MyService isn't active"); 
			}else{
				Log.d("CheckService", "MyService is active"); 
			}
		}else{
			Log.d("CheckService", "App isn't active"); 
		}
	}

	private void startChecks()
	{
		checkRunnable.run();
	}

	private void stopChecks()
	{
		handler.removeCallbacks(checkRunnable);
	}
}
