/*
 * Runs a foreground Android service that records a workout's GPS track while its screens come and
 * go. Location fixes pass through locationListener's accuracy and timing filters into addLocation,
 * which appends to the track list held in the shared AppGlobalVariables, splits each segment's
 * time into active or paused seconds, sums distance and triggers saves. Two handler loops run
 * alongside: one sends a tick to the client Messenger every minute, and one writes unsaved points
 * every two minutes. onCreate builds the notification, starts location updates and restores a
 * started workout from preferences and WorkoutStore; onStartCommand then goes foreground and takes
 * the client's Messenger. When the service is destroyed or its task removed mid-workout, points
 * are saved and an alarm restarts it 30 seconds later.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lanmelix.slidingmenu.MainActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyService extends Service {
	/**
	 * Shared singleton holding the track list, totals, flags and settings; it is assigned in
	 * onCreate, and every other method depends on it.
	 */
	static AppGlobalVariables appGlobals;
	Context context;
	LocationManager locationManager,singleLocationManager;
			
	int locationState;
	String provider;
    NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Distance in meters that must be covered since the last distance-triggered save before
     * addLocation writes the track again; lastSavedDistance is the rounded total at that save.
     */
    static Integer saveDistance=500;   
    static Integer lastSavedDistance=0;
       
    /**
     * Set by addLocation and cleared by saveRunnable, so the two-minute loop only writes when new
     * points arrived.
     */
    Boolean hasUnsavedPoints=false;    
    long lastTime=0;
    
    /**
     * serviceStarted becomes true only after a start intent carrying a MESSENGER extra, and it
     * gates both the minute loop and sendToActivity.
     */
    Boolean serviceStarted=false,active=false;
    Integer pointCount=0;
    /**
     * Both handlers are created on the service's main thread, so their runnables and the location
     * callbacks never run concurrently.
     */
    Handler periodicHandler = new Handler();
    Handler saveHandler = new Handler();
    
	SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    
    PendingIntent contentIntent;
    Notification notification;
	NotificationManager notificationManager;
		
	Intent checkServiceIntent;
	
    
    
	@Override
    public void onCreate() {
 		
		super.onCreate();
		Log.d("inicio metodo service","oncreate");	
		serviceStarted = false;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        
        //create app vars
  
		appGlobals = AppGlobalVariables.getInstance();
		
		// Fills the storage directory only when no earlier component has set it, since loadProfile
		// and the save routines rely on it.
		if(appGlobals.externalFilesDir == null){
			appGlobals.externalFilesDir = this.getExternalFilesDir(null);
		}
		context = this;
		
		
		Log.d("file", appGlobals.externalFilesDir.toString());
		
		appGlobals.loadProfile();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The isstarted preference lets a recreated service learn that a workout was running
		// before it was killed.
		appGlobals.workoutStarted = prefs.getBoolean("isstarted", false);
		
		
//		prepare to notify 
		if (appGlobals.activityClass != null)	{		
			// Tapping the notification reopens the last activity class recorded in the globals,
			// falling back to MainActivity.
			appGlobals.lastIntent = new Intent(context, appGlobals.activityClass);
		}else{
			
			appGlobals.lastIntent = new Intent(context, MainActivity.class);
		}
		
		
		appGlobals.lastIntent.addCategory(Intent.CATEGORY_LAUNCHER);		
		contentIntent = PendingIntent.getActivity(this, 0, appGlobals.lastIntent, 0);

		
		// Builds the notification object without posting it; startForeground posts it later, and
		// it must exist before restoreWorkout and addLocation call updateNotification, which edits
		// its views.
		showNotification("iMax","Trainer Service Ready");
		
		initLocation();
		
		restoreWorkout();
			
		// start save routine
		
		runSave();
		
		//start check service
		checkServiceIntent = new Intent(this, CheckService.class);		
		startService(checkServiceIntent);
		
		Log.d("MyService", "fim metodo oncreate");
		
		
	}
    
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      
      Log.d("inicio metodo service", "onstart cmd");      
      
      // Only the first start that brings a Messenger switches the service into its started state;
      // other starts only log.
      if (serviceStarted == false) {
		 try {
			 // startForeground is attempted on every start until the service counts as started,
			 // including starts with no Messenger.
			 startForeground(appGlobals.notificationId, notification );
			 
	  		if (intent != null)  {    		  			
	    		  if (intent.hasExtra("MESSENGER")){
	  					extras = intent.getExtras(); 	              
	  		  			clientMessenger = (Messenger) extras.get("MESSENGER"); 		              	              
	  		            runPeriodic(); //RUN
	  		            serviceStarted = true;          			
	           			Log.d("service", "started from activity");	  						     					
	    		  }else{
	    			  Log.d("service", "started from itself or android"); 
	    		  }    		  		    		  		    		  
	  		}
			 
		} catch (Exception e) {
			Log.d("service", e.toString()); 
		}	 
	  }else{
		   // A screen made anew starts the service again with its own messenger; updates go to it from now on.
		   if (intent != null && intent.hasExtra("MESSENGER")) clientMessenger = (Messenger) intent.getExtras().get("MESSENGER");
		   Log.d("service", "already started");  
	   }		
		
      // START_STICKY lets the system recreate the service with a null intent, in which case no
      // Messenger arrives and serviceStarted stays false.
      return(START_STICKY);
    }
    

    @Override
    public void onDestroy() { 
    	
    	locationManager.removeUpdates(locationListener);
    	try {
    		locationManager.removeGpsStatusListener(gpsStatusListener);
    	} catch (RuntimeException e) {
    	}
    	
    	Log.d("MyService", "ondestroy");
    if (serviceStarted)	stopPeriodic();
    	stopSave();
    	
    	// A running workout keeps the service alive by saving and arming a restart alarm;
    	// otherwise the companion CheckService is stopped too.
    	if (appGlobals.workoutStarted){  		
    		appGlobals.saveTrackPoints();
    		scheduleRestart(30);
    	}else{
    		stopService(checkServiceIntent);
    	}
		// The last received fix is stored as latitude and longitude strings so a later start has a
		// position to fall back on.
		if (appGlobals.lastSavedLocation != null){
			preferencesEditor.putString("LastLat", String.valueOf(appGlobals.lastSavedLocation.getLatitude()));
			preferencesEditor.putString("LastLong", String.valueOf(appGlobals.lastSavedLocation.getLongitude()));
			preferencesEditor.commit();
		}
    	super.onDestroy();
     
    }
    
	@Override
    public void onTrimMemory(int level) {
		// Memory pressure during a workout flushes the track to storage in case the process is
		// killed next.
		if (appGlobals.workoutStarted){  		
    		appGlobals.saveTrackPoints();
    	}
		
		super.onTrimMemory(level);
			
	}
	
	public void onLowMemory(){
		Log.d("inicio metodo service","onLowMemory");
		if (appGlobals.workoutStarted){  		
    		appGlobals.saveTrackPoints();
    	}

		super.onLowMemory();
	}
	    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	Log.d("inicio metodo service","ontaskremoved");    
    	if (appGlobals.workoutStarted){  		
    		appGlobals.saveTrackPoints();
    		scheduleRestart(30);
    	}
    	
    	super.onTaskRemoved(rootIntent);
    }

	

	/**
	 * Appends a fix to the shared track and updates totals, persisting active and paused seconds
	 * to preferences on every call, even when the point is skipped.
	 */
	private void addLocation(Location newLocation) {
		Log.d("inicio metodo service","addlocation"); 
		
	if (newLocation != null){
		hasUnsavedPoints=true;
		 // pointCount is the size before the append, so after adding, index pointCount is the new
		 // point and pointCount-1 the previous one.
		 pointCount= appGlobals.trackPoints.size();		      
	    if(appGlobals.trackPoints.isEmpty()){
	    	// The first point resets every total and the save marker, starting a fresh track.
	    	appGlobals.firstLocation=newLocation;	    	
	    	appGlobals.trackPoints.add(newLocation);	    		   
	    	lastSavedDistance=0;	    	
	    	appGlobals.activeSeconds=0;
	    	appGlobals.totalDistance=0;
	    	appGlobals.pausedSeconds=0;	    			    
		}else{
			// Fixes at exactly zero distance from the previous point are dropped, so repeated
			// identical positions add nothing.
			if (newLocation.distanceTo(appGlobals.trackPoints.get(pointCount-1)) > 0){ 
				
					appGlobals.trackPoints.add(newLocation);	    		   
		    		appGlobals.lastLocation=newLocation;		    		  
		    		appGlobals.lastSegmentDistance = appGlobals.trackPoints.get(pointCount).distanceTo(appGlobals.trackPoints.get(pointCount-1));
		    		// Location times are in milliseconds: points stamped 30000 ms apart give a
		    		// 30-second segment.
		    		appGlobals.lastSegmentSeconds =  (appGlobals.trackPoints.get(pointCount).getTime() - appGlobals.trackPoints.get(pointCount-1).getTime())/1000;
		    		// a long gap, or a slow short move after a pause threshold, counts as paused time
		    		if ((appGlobals.lastSegmentSeconds > 1800) || ((appGlobals.lastSegmentSeconds > appGlobals.maxPauseSeconds) && (appGlobals.lastSegmentDistance < appGlobals.maxAccuracy))){  		 	
			    			// For instance, with a maxPauseSeconds of 20 and a maxAccuracy of 10,
			    			// a 30-second segment covering 3 meters is counted as paused, while
			    			// the same segment covering 15 meters is active.
			    			appGlobals.pausedSeconds += appGlobals.lastSegmentSeconds ;	    			    	}else{	    			    			
			    			appGlobals.activeSeconds += appGlobals.lastSegmentSeconds ;
			    	}	    			  
			    	appGlobals.totalDistance += appGlobals.lastSegmentDistance;	
			    	
			    	// With lastSavedDistance 1000 and totalDistance 1501.2, the 501.2-meter gap
			    	// exceeds 500, so the track is written and the marker becomes 1501.
			    	if (appGlobals.totalDistance-lastSavedDistance>saveDistance){  		
			    		WorkoutStore.writeCsv(appGlobals.trackPoints); 
			    		appGlobals.saveTrackPoints();
			    		Toast.makeText(context, pointCount+" Points Saved...", Toast.LENGTH_SHORT).show();
			    		lastSavedDistance=Math.round(appGlobals.totalDistance);		    		
			    	}	    	
			    	
			    	
			    	// The client receives the current point count in arg1, while the periodic tick
			    	// sends 0.
			    	sendToActivity(appGlobals.trackPoints.size());		    	
			    	updateNotification("iMax "+appGlobals.exercise+" time:","Distance: "+appGlobals.getFormattedDistance()+ " Km");
			}     
		}
	    // lastLocation always ends as the newest track point, which the listener's time checks
	    // compare against.
	    appGlobals.lastLocation = appGlobals.trackPoints.get(appGlobals.trackPoints.size()-1);
	    
	    	preferencesEditor.putLong("Tsecs", appGlobals.activeSeconds);
	    	preferencesEditor.putLong("secsinpause", appGlobals.pausedSeconds);
	    	preferencesEditor.commit();
	    
	    
	}
}

	/**
	 * Rebuilds workout state after the service is recreated while a workout was running, but only
	 * when the in-memory track is empty; a non-empty track means the process survived and is kept.
	 */
	private void restoreWorkout() {
		// restaurar a situação
		
		Log.d("MyService", "RestoreWorkout");
		
		
		
		if(appGlobals.workoutStarted){			 //se workoutstarted
		    if(appGlobals.trackPoints==null)			
			 appGlobals.trackPoints = new ArrayList<Location>();
		    if(appGlobals.trackPoints.isEmpty()){
		    	// The start time and paused seconds come from preferences, while active seconds
		    	// and distance restart at zero before the stored workout is loaded.
		    	appGlobals.startTimeMillis=preferences.getLong("start_time", 0);
		    	appGlobals.pausedSeconds=preferences.getLong("secsinpause", 0);
		    	appGlobals.startCalendar= Calendar.getInstance();
		    	appGlobals.startCalendar.setTimeInMillis(appGlobals.startTimeMillis);
		    	appGlobals.startDate = appGlobals.startCalendar.getTime();
		    	
		    	appGlobals.firstLocation = appGlobals.fetchLastKnownLocation();
		    	// The last known location becomes the first point's reference, with its time moved
		    	// to the workout start.
		    	appGlobals.firstLocation.setTime(appGlobals.startTimeMillis);
		    		    	
		    	appGlobals.totalDistance=0;
		    	appGlobals.activeSeconds=0;		    		
		    	// loadWorkout reports whether stored points were found; either way the count of
		    	// points now in memory is shown.
		    	if(WorkoutStore.loadWorkout()){		    		
	   				Toast.makeText(context, "restored points from csv : "+String.valueOf(appGlobals.trackPoints.size()), Toast.LENGTH_SHORT).show();
	   			}else{		    		    			
	   				Toast.makeText(context, "csv not exist "+String.valueOf(appGlobals.trackPoints.size()), Toast.LENGTH_SHORT).show();
	   			};				
		    }else{		    	
		    	Toast.makeText(context, "active points : "+String.valueOf(appGlobals.trackPoints.size()), Toast.LENGTH_SHORT).show();
		    }
		    updateNotification("iMax "+appGlobals.exercise+" time:","Distance: "+appGlobals.getFormattedDistance()+ " Km"); 
		  }else{
			  Toast.makeText(this.context, "workout not started", Toast.LENGTH_SHORT).show();
			  
		  }
		
	}
	

		    
	/**
	 * Creates the notification with a custom layout and keeps it in a field; updateNotification
	 * later edits that same object.
	 */
	private void showNotification(String ntitle, String ntext) {		
		appGlobals.getElapsedTime();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int imgid;
		if(appGlobals.exercise.equals("Ride")){
			imgid=R.drawable.bike_pictogram_n;
		}else if (appGlobals.exercise.equals("Run")){
			imgid=R.drawable.run_pictogram_n;
		}else if (appGlobals.exercise.equals("Swim")){
			imgid=R.drawable.swim_pictogram_n;
		}else{
			imgid=R.drawable.run_pictogram_n;
		}
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), imgid);		
		
		
		NotificationCompat.Builder  builder = new NotificationCompat.Builder(this)
			 .setContentIntent(contentIntent)
			 .setLargeIcon(icon)
	         .setSmallIcon(imgid);
		notification=builder.build();
	    // The custom RemoteViews replaces the builder's standard content, so title, text,
	    // chronometer and icon are all set on this layout.
	    notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
	    notification.contentView.setTextViewText(R.id.notiftitle, ntitle);
	    notification.contentView.setTextViewText(R.id.notiftext, ntext);
	    // The chronometer counts from appGlobals.elapsedTime and runs only while a workout is
	    // started.
	    notification.contentView.setChronometer(R.id.notechrono, appGlobals.elapsedTime, null,appGlobals.workoutStarted);
	    
	    notification.contentView.setImageViewResource(R.id.notifimage, imgid);
	    
	} 
	



	/**
	 * Sends a first tick at once; updateRunnable then repeats every 60 seconds until stopPeriodic
	 * removes it.
	 */
	private void runPeriodic() {
	
		updateRunnable.run();
	}
	
	private void stopPeriodic() {
		
		periodicHandler.removeCallbacks(updateRunnable);
	}

	private Runnable updateRunnable = new Runnable()

	{

		@Override
		public void run()
		{
			try
			{
				sendToActivity(0);
			}
			finally
			{
				// Rescheduling sits in finally so a failed send does not stop the minute loop.
				periodicHandler.postDelayed(updateRunnable, 60000);	
			
			}
		}

	};
	
	

	
	

	private void runSave() {
		
		saveRunnable.run();
		
	
	}
	
	private void stopSave() {
		saveHandler.removeCallbacks(saveRunnable);
	}

	private Runnable saveRunnable = new Runnable()

	{

		@Override
		public void run()
		{
			try
			{
				Log.d("MyService", "saving");
				// addLocation sets hasUnsavedPoints, and it is cleared here. The flag is cleared before the write, so
				// a failing write is not retried until the flag is set again.
				if (hasUnsavedPoints == true && appGlobals.workoutStarted == true ){
					
					hasUnsavedPoints = false;
					
					WorkoutStore.writeCsv(appGlobals.trackPoints);	
					appGlobals.saveTrackPoints();					
					Toast.makeText(context, "Points Saved...", Toast.LENGTH_SHORT).show();
					
				}
			}
			finally
			{
				// Rescheduling sits in finally, so the two-minute loop keeps running even if a
				// write throws.
				saveHandler.postDelayed(saveRunnable, 120000);	
			
			}
		}

	};
	

	 /**
	  * Filters fixes before they reach addLocation: accurate fixes and the first fix are always
	  * taken, poorer fixes only after a time gap, and fixes without accuracy never.
	  */
	 LocationListener locationListener = new LocationListener() {
	        public void onLocationChanged(Location location) {
	        	try{
	        		appGlobals.gpsFixed = true;        		
		        	sendBroadcast(new Intent(appGlobals.actionGpsNewLocation));
		            appGlobals.lastSavedLocation=location;	       
		            if(appGlobals.workoutStarted){		            	
		               	if(location.hasAccuracy()){	    				    	
			   		    	// Example with a threshold of 20: accuracy 15 is added at once;
			   		    	// accuracy 35 is added only if more than 29 s passed since the last
			   		    	// point; accuracy 60 only after more than 119 s, otherwise it is
			   		    	// ignored with a toast.
			   		    	if(location.getAccuracy()<appGlobals.gpsAccuracyThreshold){
			   		    		addLocation(location);
			   		    	}else if(appGlobals.trackPoints.isEmpty()){
			   		    		addLocation(location);
			   		    	}else if(!(location.getAccuracy()<50)){  
			   					if (location.getTime()-appGlobals.lastLocation.getTime()>119000){
			   						addLocation(location);
			   					}else{
			   						Toast.makeText(appGlobals.appContext, location.getProvider()+" Location ignored due bad accuracy", Toast.LENGTH_SHORT).show();
		   						}
			   							
			   				}else{
			   					if (location.getTime()-appGlobals.lastLocation.getTime()>29000){
			   						addLocation(location);
			   					}				
		   					}
			   		    	
			   			
		               	}else{	    		
		               		Toast.makeText(appGlobals.appContext, location.getProvider()+" Location withnout accuracy", Toast.LENGTH_SHORT).show();		
		        		}				               	
		            	
		            }
	        	}catch (Exception e)
	        	{      		
	        		Toast.makeText(appGlobals.getApplicationContext(),"Failed to add new point", Toast.LENGTH_SHORT).show();
	        	}
	        	
	        }

	        // Losing or suspending the provider clears gpsFixed and broadcasts a disconnect; the
	        // resulting text is kept for screens to show.
	        public void onStatusChanged(String provider, int status, Bundle extras) {
	        	String statusString = "";
	        
         		
        		switch (status) {
        		case LocationProvider.OUT_OF_SERVICE:

        			statusString = "GPS Out of Service";
        			appGlobals.gpsFixed = false;
        			sendBroadcast(new Intent(appGlobals.actionGpsDisconnected));
        			break;
        		case LocationProvider.TEMPORARILY_UNAVAILABLE:
        			
        			statusString = "GPS Temporary Unavailabe";
        			appGlobals.gpsFixed = false;
        			sendBroadcast(new Intent(appGlobals.actionGpsDisconnected));
        			break;

        		case LocationProvider.AVAILABLE:
        			
        			statusString = "GPS Available"; 
        			break;
        		}
        		
        		appGlobals.gpsStatusText=statusString;
	        }

	        public void onProviderEnabled(String provider) {
	        	Toast.makeText(context,"Service GPS enabled", Toast.LENGTH_SHORT).show();
	            sendBroadcast(new Intent(appGlobals.actionGpsDisconnected));
	            
	            // When gps becomes enabled while another provider is recorded, updates are
	            // requested from gps using the configured interval in seconds converted to
	            // milliseconds.
	            if ((!MyService.this.provider.equals("gps")) && locationManager.isProviderEnabled("gps")){
	            	MyService.this.provider="gps";
		            try {
						locationManager.requestLocationUpdates(MyService.this.provider, appGlobals.gpsTimeInterval*1000L, appGlobals.gpsDistanceInterval, locationListener);
					} catch (SecurityException e) {
					}
            		
		            Toast.makeText(context, "service provider changed to "+MyService.this.provider, Toast.LENGTH_SHORT).show();
	            }
	        }

	        public void onProviderDisabled(String provider) {
	        	Toast.makeText(context, "Service GPS disbled", Toast.LENGTH_SHORT).show();
	        	appGlobals.gpsFixed = false;
	            sendBroadcast(new Intent(appGlobals.actionGpsDisconnected));
	           
	            
	        }
	 };
		 
	 /**
	  * The first satellite fix is announced to the rest of the app through the connected
	  * broadcast.
	  */
	 public final GpsStatus.Listener gpsStatusListener =  new GpsStatus.Listener() {
			public void onGpsStatusChanged(int event) {
				switch ( event ) {
				      
				      case GpsStatus.GPS_EVENT_FIRST_FIX:
				    	 Toast.makeText(context, "Service GPS fixed", Toast.LENGTH_SHORT).show();
				    	  sendBroadcast(new Intent(appGlobals.actionGpsConnected));
					      break ;
				}
			}
		};

	
	  
	 /**
	  * Receives the single network fix requested in initLocation; its callbacks do nothing with
	  * it.
	  */
	 LocationListener networkListener = new LocationListener() {
		 	public void onLocationChanged(Location location){
		 		
		 	}
		 	public void onStatusChanged(String provider, int status, Bundle extras) {}
		 	public void onProviderEnabled(String provider) {}
		 	public void onProviderDisabled(String provider) {}
	 };
	 
	 	 
	 
	 
	 /**
	  * Picks a provider name (gps over network over passive), registers the GPS status listener,
	  * requests updates and reports where a last known location came from.
	  */
	 public void initLocation() { //initate location data
		 try {
			    
			 Log.d("inicio metodo service","initlocation");
			 locationState = 0;		 
			 singleLocationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	 		
		 
		 try {
			 locationManager.addGpsStatusListener(gpsStatusListener);
			} catch (RuntimeException e) {
			}	
		 List<String> providers = locationManager.getProviders(true);		
		 
		    for (int i=0; i<providers.size(); i++){
		    	Log.d("location test", "provider " + i + ": " + providers.get(i));
		    }
		    
		    provider ="passive";
		    		    
		    if (locationManager.isProviderEnabled("network")){
		    	provider = "network";
		    }

		    if (locationManager.isProviderEnabled("gps")){
		    	provider = "gps";
		    }
		    
		    try {
		    	// The network request is one-shot, while continuous updates always come from the
		    	// gps provider; a missing location permission is silently ignored.
		    	singleLocationManager.requestSingleUpdate("network", networkListener, null);
		    	locationManager.requestLocationUpdates("gps", appGlobals.gpsTimeInterval*1000L, appGlobals.gpsDistanceInterval, locationListener);
			} catch (SecurityException e) {
			}
		    
			Toast.makeText(context, "Service Location Provider is "+provider, Toast.LENGTH_SHORT).show();
			// try to catch a location
			Location lastknown = appGlobals.fetchLastKnownLocation();
			appGlobals.gpsFixed = false;
		
			
			// Only a last known fix from gps or network counts as a real location; any other
			// provider is reported as unavailable.
			if (lastknown.getProvider().equals("gps") || lastknown.getProvider().equals("network")){
				Toast.makeText(context, "Your Location is from "+lastknown.getProvider(), Toast.LENGTH_SHORT).show();
				
			}else{ // no location available
				Toast.makeText(context,"Unable to get your Location "+provider, Toast.LENGTH_SHORT).show();
			}

		 }catch (Exception e) {
	    	Toast.makeText(context,e.getMessage(), Toast.LENGTH_LONG).show();		
		 }
	    	
	    }
	 
	 

	/**
	 * Arms a one-shot alarm that starts this service again after delay seconds; a delay of 30
	 * fires 30000 ms later on the elapsed-realtime clock, which does not wake a sleeping device.
	 */
	public void scheduleRestart(int delay) {
		Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());		
		restartServiceIntent.setPackage(getPackageName());		
		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);		
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);		
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+(delay*1000), restartServicePendingIntent);
		
	}
	
	
	private Messenger clientMessenger;
    Bundle extras;
	/**
	 * Sends one message to the bound screen's Messenger with the value in arg1; a RemoteException
	 * from a gone client is only printed.
	 */
	public void sendToActivity(Integer data){
		// clientMessenger is set only when serviceStarted becomes or is true, so this guard keeps it
		// from being used while null.
		if (serviceStarted){
			Message msg = Message.obtain();
			msg.arg1 = data;
			try {
				clientMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}	
	}
	
	/**
	 * The text "remove" cancels the notification; any other text updates the shared notification
	 * in place and reposts it under the same id.
	 */
	public void updateNotification(String title, String text){
		if(text.equals("remove")){		
			notificationManager.cancel(appGlobals.notificationId);		
		}else {
			appGlobals.getElapsedTime();
			int imgid;
			if(appGlobals.exercise.equals("Ride")){
				imgid=R.drawable.bike_pictogram_n;
			}else if (appGlobals.exercise.equals("Run")){
				imgid=R.drawable.run_pictogram_n;
			}else if (appGlobals.exercise.equals("Swim")){
				imgid=R.drawable.swim_pictogram_n;
			}else{
				imgid=R.drawable.run_pictogram_n;
			}		
		    notification.contentView.setTextViewText(R.id.notiftitle, title);
		    notification.contentView.setTextViewText(R.id.notiftext, text);
		    notification.contentView.setChronometer(R.id.notechrono, appGlobals.elapsedTime, null,appGlobals.workoutStarted);
		    notification.contentView.setImageViewResource(R.id.notifimage, imgid);	
		    notificationManager.notify(appGlobals.notificationId, notification);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
    public class LocalBinder extends Binder {
    	
    }
    
    // Binder given to clients
    private final IBinder binder = new LocalBinder();


	
	     
}
