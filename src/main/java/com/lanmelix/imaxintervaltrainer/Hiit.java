/*
 * Runs an interval-training workout: a warm-up, a set number of timed laps each followed by a
 * rest, then a cool-down, while a background service gathers GPS points that are drawn on a map.
 * startWorkout starts a PhaseTimer for the warm-up. When it ends the user presses "Go", and
 * LapTimer and IntervalTimer then alternate, advancing lapIndex, until a PhaseTimer runs the
 * cool-down. The phase flags, the static durations filled by loadPreferences and the shared
 * AppGlobalVariables instance carry the state that every step reads. Stopping, by a long press or
 * after the cool-down, runs finishWorkout and then saveWorkout, which writes files and a database
 * row and opens ViewMap.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static fields outlive any one activity instance and are shared with the static drawRoute and
 * MessageHandler. The instance fields are reset on each creation or by startWorkout.
 */
public class Hiit extends android.support.v7.app.AppCompatActivity {
    private SoundPool soundPool;
    ToneGenerator toneGenerator;
    float streamVolume;
    String mapUrl;

    /**
     * Holds the index of the last track point once saveWorkout has run. It is also the number of
     * consecutive pairs whose distances are summed into distanceMeters.
     */
    int lastIndex;

    /**
     * saveWorkout adds the segment lengths onto whatever value this already holds, so startWorkout
     * must zero it before each workout or the distance of the previous run would carry over.
     */
    float distanceMeters = 0;
    float totalDistance = 0;
    /**
     * Assigned in onCreate. It is static so that MessageHandler and drawRoute, which have no
     * activity instance, can reach the track points, the map state and the application context.
     */
    static AppGlobalVariables appGlobals;
    /**
     * Each phase has its own CountDownTimer. btnStart, btnStopNew and confirmExit decide which one
     * to cancel by reading the phase flags, so a flag must be true exactly while its timer runs.
     */
    PhaseTimer phaseTimer;
    LapTimer lapTimer;
    IntervalTimer restTimer;
    private int intervalSoundId;
    private int lapSoundId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Chronometer workoutChrono, lapChrono;
    /**
     * Holds the HTML table rows for recorded laps, newest first because btnSplit prepends each
     * row. It is wrapped in a full table for the splits web view and for the saved .html file.
     */
    String splitsHtml = "";
    /**
     * Set to true only by gpsListener on the first fix, and reset to false in every onCreate.
     * While it is false, btnStart asks for confirmation before starting.
     */
    boolean gpsFixed;
    TextView effortLabel, resumeLabel, gpsStatusLabel;
    ImageView gpsIcon;
    ProgressBar workoutProgress, phaseProgress;
    /**
     * phaseSeconds is the length of the current phase and the maximum of phaseProgress.
     * phaseStartProgress is added to workoutProgress by PhaseTimer ticks: 0 during warm-up, warm-up
     * plus all laps during cool-down. totalSeconds is warm-up plus laps plus cool-down, with rests
     * left out.
     */
    Integer phaseSeconds, phaseStartProgress, totalSeconds;
    boolean soundLoaded = false;
    /**
     * Zero-based count of completed lap-and-rest cycles. It is incremented only in
     * IntervalTimer.onFinish and reset to 0 by btnStart and startWorkout.
     */
    static int lapIndex = 0;
    static int intervalIndex = 0;
    static int stepCounter = 0;
    LayoutInflater inflater;
    View splashView;
    /**
     * Formats the start and end dates written into the summary line by saveWorkout, with the time
     * of day first and then day, month and year.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
    Button startButton, stopButton;
    WebView splitsWebView;
    Animation blinkAnimation;
    NotificationManager notificationManager;
    Notification notification;
    PendingIntent contentIntent;
    Menu optionsMenu;

    View anchorView;

    /**
     * Phase durations in minutes and seconds. loadPreferences sets each plain field and its
     * pref-prefixed twin to the same value. The pref copies size the CountDownTimers, while the
     * plain ones feed the progress bars and summary arithmetic.
     */
    static int lapCount;
    static int lapSeconds;
    static int lapMinutes;
    static int warmUpSeconds;
    static int warmUpMinutes;
    static int coolDownSeconds;
    static int coolDownMinutes;
    static int prefLapMinutes, prefLapSeconds, prefWarmUpMinutes, prefWarmUpSeconds, prefCoolDownMinutes, prefCoolDownSeconds;
    static int workoutSeconds;
    static int workoutMinutes;
    private static GoogleMap map = null;
    Vibrator vibrator;
    static int workoutHours;
    /**
     * Phase flags. Every transition sets the new flag and clears the old one, so all four false
     * means no timed phase is running. onResume and onActivityResult test for that before
     * reloading preferences.
     */
    boolean inLap = false, inWarmUp = false, inCoolDown = false, inRest = false;
    /**
     * Scratch value for duration arithmetic in LapTimer, PhaseTimer, btnStopNew and saveWorkout.
     * Each of them overwrites it, so no value survives from one to the next.
     */
    int remainingSeconds = 0;
    static int prefLaps;
    static long cycleStartMillis = 0;
    /**
     * Wall-clock time of the last ACTION_DOWN on the stop button. The touch listener compares it
     * on ACTION_UP to detect a hold longer than five seconds.
     */
    long touchDownMillis;
    long lastTickMillis = 0;
    /**
     * Read from preferences in loadPreferences, both defaulting to true. Without the stop option,
     * the cool-down end leaves the workout running until the user stops it.
     */
    boolean stopAfterCoolDown;
    /**
     * firstCreate is true only after a creation without saved state, and onPause clears it. As a
     * result only the first onResume after such a creation discards the static map.
     */
    boolean firstCreate, saveToCalendar;
    private Intent serviceIntent;

    /**
     * onCreate gives twoDigitFormat at least two integer digits, so 7 becomes "07". distanceFormat
     * shows kilometres with two decimals: 1234 m gives 1.234 and is printed as "1.23".
     */
    NumberFormat twoDigitFormat = NumberFormat.getInstance();
    NumberFormat fractionFormat = NumberFormat.getInstance();
    NumberFormat distanceFormat = new DecimalFormat("0.00");

    /**
     * Static so it exists before any activity instance. onCreate hands it to MyService inside a
     * Messenger, and the service reports its state in arg1 of each message.
     */
    public static Handler serviceHandler = new MessageHandler();

    /**
     * The finish marker drawRoute placed last, kept so that the next call can act on it before
     * adding a new one at the latest point.
     */
    private static Marker finishMarker = null;

    boolean lapPaused = false;

    /**
     * Hold the lap-time total (lapIndex times lap length) split into hours, minutes and seconds by
     * btnStopNew or the cool-down end. saveWorkout formats them into extraLabel. intervalMinutes
     * and intervalSeconds are the rest length.
     */
    static int displayHours, displayMinutes, displaySeconds;
    static int intervalMinutes, intervalSeconds;

    // re-posts itself every minute
    private Runnable statusPoller = new Runnable() {
        public void run() {
            try {
                if (appGlobals.workoutStarted) {
                    refreshWorkout();
                }
            } finally {
                // Posting from the finally block keeps the one-minute loop alive even when
                // refreshWorkout throws.
                mainHandler.postDelayed(statusPoller, 60000L);
            }
        }
    };

    public static class MessageHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // Service state codes: 0 when the trainer is active, 1 on the first location, and
            // anything higher after further locations.
            final int state = msg.arg1;

            // Each location update past the first rebuilds the whole route from
            // appGlobals.trackPoints rather than adding only the new point.
            if (state > 1) {
                drawRoute();
            } else if (state == 1) {
                Toast.makeText(appGlobals.appContext, "service got first location", Toast.LENGTH_SHORT).show();
            } else if (state == 0) {
                Toast.makeText(appGlobals.appContext, "trainer active", Toast.LENGTH_SHORT).show();
            }
        }
    }

    Handler mainHandler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
        }
    };

    /**
     * Reacts only to GPS_EVENT_FIRST_FIX, marking gpsFixed and switching the icon and label to the
     * fixed look. All other status events are ignored.
     */
    public final GpsStatus.Listener gpsListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(final int event) {
            switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsFixed = true;

                gpsIcon.setBackgroundResource(R.drawable.network_signal_ok);

                gpsStatusLabel.setText("GPS Fixed");
                gpsStatusLabel.setTextColor(Color.GREEN);
                gpsStatusLabel.setAnimation(null);
                gpsIcon.setMaxHeight(20); gpsIcon.setMaxHeight(20);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Receives the three action names registered through buildIntentFilter and passes the action
     * string on, so updateGpsStatus alone decides how each one changes the screen.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            updateGpsStatus(action);
        }

    };

    /**
     * Creates the notification manager and the notification once and keeps both in fields without
     * posting anything. Posting happens in updateNotification, which dereferences these fields, so
     * this must run first, as onCreate does.
     */
    private void buildNotification(String notiftitle, String notiftext) {
        appGlobals.getElapsedTime();

        int iconId;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Ride, Run and Swim get their own pictogram. Any other exercise, Walk included, falls
        // back to the run pictogram.
        if (appGlobals.exercise.equals("Ride"))
            iconId = R.drawable.bike_pictogram_n;
        else if (appGlobals.exercise.equals("Run"))
            iconId = R.drawable.run_pictogram_n;
        else if (appGlobals.exercise.equals("Swim"))
            iconId = R.drawable.swim_pictogram_n;
        else
            iconId = R.drawable.run_pictogram_n;

        Bitmap icon = BitmapFactory.decodeResource(getResources(), iconId);

        notification = new NotificationCompat.Builder(this)
                .setContentIntent(contentIntent)
                .setLargeIcon(icon)
                .setSmallIcon(iconId)
                .build();

        // A custom layout replaces the default content. The notification chronometer counts from
        // appGlobals.elapsedTime and runs only while workoutStarted is true.
        notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
        notification.contentView.setTextViewText(R.id.notiftitle, notiftitle);
        notification.contentView.setTextViewText(R.id.notiftext, notiftext);
        notification.contentView.setChronometer(R.id.notechrono, appGlobals.elapsedTime, null, appGlobals.workoutStarted);
        notification.contentView.setImageViewResource(R.id.notifimage, iconId);
    }

    /**
     * Rebuilds the route from the full point list on every call. Any exception ends in a toast
     * instead of a crash, for example get(0) on an empty list throwing IndexOutOfBoundsException,
     * or the static map still being null.
     */
    public static void drawRoute()
    {
        try {
            final double startLatitude = appGlobals.trackPoints.get(0).getLatitude();
            final double startLongitude = appGlobals.trackPoints.get(0).getLongitude();
            double endLatitude = 0;
            double endLongitude = 0;

            // The start marker is added only when the list holds exactly two points, so it appears
            // once, when the second location arrives. Hue 120 gives a green default marker.
            if (appGlobals.trackPoints.size() == 2) {
                map.addMarker(new MarkerOptions().position(new LatLng(startLatitude, startLongitude))
                        .title("Start").icon(BitmapDescriptorFactory.defaultMarker(120.0F)));
            } else {
                if (finishMarker != null) {
                    finishMarker.remove();
                }
            }
            PolylineOptions polylineOptions = new PolylineOptions().width(2.0F).color(Color.BLUE).geodesic(true);

            // Every point is added again on each call, so a new polyline covering the whole track
            // is laid down each time. The loop leaves endLatitude and endLongitude at the last
            // point, which the finish marker and camera use.
            for (int i = 0; i < appGlobals.trackPoints.size(); i++) {
                endLatitude = appGlobals.trackPoints.get(i).getLatitude();
                endLongitude = appGlobals.trackPoints.get(i).getLongitude();
                polylineOptions.add(new LatLng(endLatitude, endLongitude));
            }

            map.addPolyline(polylineOptions);

            final MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(endLatitude, endLongitude)).title("Finish")
                    .icon(BitmapDescriptorFactory.defaultMarker(300.0F));
            // Hue 300 gives a magenta default marker. The reference is stored so the next call
            // finds it.
            finishMarker = map.addMarker(markerOptions);

            // Moves the camera to the newest point so the view follows the runner.
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(endLatitude, endLongitude)));
        } catch (final Exception e) {
            Toast.makeText(appGlobals.getApplicationContext(), "No Points to draw", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called directly by btnStart, or from the "Yes" button of the GPS dialog. It resets all
     * workout state, starts both chronometers and the warm-up PhaseTimer, and persists the running
     * state to preferences.
     */
    private void startWorkout() {
        updateNotification("iMax", effortLabel.getText().toString() + "Distance " + appGlobals.getFormattedDistance() + " Km");

        workoutChrono.setBase(SystemClock.elapsedRealtime());
        workoutChrono.start();
        lapChrono.setBase(SystemClock.elapsedRealtime());
        lapChrono.start();
        inWarmUp = true;
        inLap = false;
        inRest = false;
        inCoolDown = false;
        lapPaused = false;
        phaseStartProgress = 0;
        // Worked example: a 5:00 warm-up, a 3:00 cool-down and 4 laps of 1:30 give 300 + 180 + 4 ×
        // 90 = 840 seconds. Rest periods are not counted.
        totalSeconds = ((Hiit.warmUpMinutes * 60) + Hiit.warmUpSeconds
                + (Hiit.coolDownMinutes * 60) + Hiit.coolDownSeconds) + Hiit.lapCount
                * ((Hiit.lapMinutes * 60) + Hiit.lapSeconds);
        workoutProgress.setMax(totalSeconds);
        workoutProgress.setProgress(0);

        // The secondary bar first marks the end of the warm-up. PhaseTimer and IntervalTimer later
        // move it to the end of the laps and then to totalSeconds.
        workoutProgress.setSecondaryProgress((Hiit.warmUpMinutes * 60) + Hiit.warmUpSeconds);
        phaseSeconds = (Hiit.warmUpMinutes * 60) + Hiit.warmUpSeconds;
        phaseProgress.setMax(phaseSeconds);
        phaseProgress.setProgress(1);
        // Lengths are in milliseconds with a one-second tick. A 5:00 warm-up gives (5 × 60 + 0) ×
        // 1000 = 300000 ms.
        phaseTimer = new PhaseTimer((prefWarmUpMinutes * 60 + prefWarmUpSeconds) * 1000, 1000);
        phaseTimer.start();
        stopButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        // A fresh list means points from an earlier workout are neither drawn nor saved with this
        // one.
        appGlobals.trackPoints = new ArrayList<Location>();
        appGlobals.trackPoints.clear();
        lastIndex = 0;
        Hiit.this.distanceMeters = 0;
        appGlobals.totalDistance = 0;
        appGlobals.pauseCount = 0;
        lastIndex = 0;
        this.distanceMeters = 0;
        this.totalDistance = 0;
        cycleStartMillis = 0;
        appGlobals.totalDistance = 0;
        appGlobals.activeSeconds = 0;
        appGlobals.pauseCount = 0;
        // The start time is taken again here even though btnStart set it already. If the GPS
        // dialog was shown, the recorded start is the moment the user confirmed.
        appGlobals.startCalendar = Calendar.getInstance();
        appGlobals.startTimeMillis = appGlobals.startCalendar.getTimeInMillis();
        appGlobals.startDate = appGlobals.startCalendar.getTime();
        appGlobals.workoutStarted = true;

        appGlobals.firstLocation = appGlobals.fetchLastKnownLocationOther();
        appGlobals.lastLocation = appGlobals.fetchLastKnownLocationOther();
        // Posted after workoutStarted becomes true, so the notification chronometer is shown
        // running.
        updateNotification("iMax " + appGlobals.exercise + " Time:", "Distance: " + appGlobals.getFormattedDistance() + " Km");
        appGlobals.getElapsedTime();
        splitsHtml = "";
        intervalIndex = 0;
        stepCounter = 0;
        lapIndex = 0;
        // Persists the chronometer bases and the running flags. finishWorkout, saveWorkout and
        // confirmExit later update isstarted and workout_finished under the same keys.
        Long c1 = workoutChrono.getBase();
        Long c2 = lapChrono.getBase();
        prefsEditor.putLong("c1", c1);
        prefsEditor.putLong("c2", c2);
        prefsEditor.putString("myclass", "Hiit");
        prefsEditor.remove("Tsecs");
        prefsEditor.remove("AllPoints");
        prefsEditor.putBoolean("isstarted", appGlobals.workoutStarted);
        prefsEditor.putLong("start_time", appGlobals.startTimeMillis);
        prefsEditor.putLong("stop_time", SystemClock.elapsedRealtime());
        prefsEditor.putBoolean("workout_finished", false);
        prefsEditor.commit();
        AppUtils.speak("workout started");
    }

    /**
     * Refreshes the notification from appGlobals.gpsStatusText, then restyles the icon and label
     * for the connected or disconnected action. The new-location action matches neither branch, so
     * it only refreshes the notification.
     */
    public void updateGpsStatus(String status)
    {
        updateNotification("iMax ", appGlobals.gpsStatusText);

        if (status.equals(appGlobals.actionGpsConnected))
        {
            gpsIcon.setBackgroundResource(R.drawable.network_signal_ok);
            gpsStatusLabel.setText("GPS Fixed");
            gpsStatusLabel.setTextColor(Color.GREEN);
            gpsStatusLabel.setAnimation(null);
            gpsIcon.setMaxHeight(20); gpsIcon.setMaxHeight(20);

            Toast.makeText(appGlobals.appContext, "GPS Signal Fixed !", Toast.LENGTH_SHORT).show();
        }
        else if (status.equals(appGlobals.actionGpsDisconnected))
        {
            gpsIcon.setBackgroundResource(R.drawable.network_signal_nok);
            gpsStatusLabel.setText("GPS Lost");
            gpsStatusLabel.setTextColor(Color.RED);
            gpsStatusLabel.setAnimation(blinkAnimation);
            gpsIcon.setMaxHeight(20); gpsIcon.setMaxHeight(20);

            Toast.makeText(appGlobals.appContext, "GPS Signal Lost !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The text "remove" is a sentinel that cancels the notification. Any other text rewrites the
     * stored views and posts again under the same notificationId, which replaces the previous
     * notification instead of adding one.
     */
    public void updateNotification(final String notiftitle, final String notiftext) {

        if (notiftext.equals("remove"))
        {
            notificationManager.cancel(appGlobals.notificationId);
        }
        else
        {
            appGlobals.getElapsedTime();
            int iconId;
            if (appGlobals.exercise.equals("Ride"))
                iconId = R.drawable.bike_pictogram_n;
            else if (appGlobals.exercise.equals("Run"))
                iconId = R.drawable.run_pictogram_n;
            else if (appGlobals.exercise.equals("Swim"))
                iconId = R.drawable.swim_pictogram_n;
            else
                iconId = R.drawable.run_pictogram_n;

            notification.contentView.setTextViewText(R.id.notiftitle, notiftitle);
            notification.contentView.setTextViewText(R.id.notiftext, notiftext);
            notification.contentView.setChronometer(R.id.notechrono, appGlobals.elapsedTime, null, appGlobals.workoutStarted);
            notification.contentView.setImageViewResource(R.id.notifimage, iconId);
            notificationManager.notify(appGlobals.notificationId, notification);
        }
    }

    /**
     * Lists the three GPS action names kept in appGlobals. onCreate registers actionReceiver with
     * this filter, and onDestroy unregisters the same receiver.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter filter = new IntentFilter();

        filter.addAction(appGlobals.actionGpsConnected);
        filter.addAction(appGlobals.actionGpsDisconnected);
        filter.addAction(appGlobals.actionGpsNewLocation);
        return filter;
    }

    /**
     * The map fragment's view first copies the web view's current visibility, and then the web
     * view is toggled, so the two always swap. On the black theme the workout chronometer colour
     * changes to stay readable. The menu calls this with a null view, which is not used.
     */
    public void ShowHideMap(View V)
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maproute);
        WebView wv = (WebView) findViewById(R.id.SplitsWebView);
        mapFragment.getView().setVisibility(wv.getVisibility());
        wv.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout L9 = (LinearLayout) this.findViewById(R.id.L9);

        if (wv.getVisibility() == View.GONE)
        {
            wv.setVisibility(View.VISIBLE);
            if (appGlobals.layoutId == R.layout.hiit_black)
                workoutChrono.setTextColor(Color.CYAN);
        }
        else
        {
            wv.setVisibility(View.GONE);
            if (appGlobals.layoutId == R.layout.hiit_black)
                workoutChrono.setTextColor(Color.BLACK);
        }
    }

    /**
     * Does nothing outside a lap. It adds a row with the lap number, the lap time from lapChrono,
     * the cumulative distance and the total time, shows the table, and restarts the lap
     * chronometer.
     */
    public void btnSplit()
    {
        if (inLap) {
            Toast.makeText(this, "LAP " + twoDigitFormat.format(lapIndex + 1), Toast.LENGTH_SHORT).show();
            long workoutTime = (SystemClock.elapsedRealtime() - workoutChrono.getBase()) / 1000;
            long lapTime = (SystemClock.elapsedRealtime() - lapChrono.getBase()) / 1000;
            long lapSecs = lapTime % 60;
            // Worked example: a lap of 3725 s gives 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and
            // 1 hour, shown as "01:02:05".
            long lapMins = (lapTime / 60) % 60;
            long lapHours = (lapTime / 3600) % 60;
            long workoutSecs = workoutTime % 60;
            long workoutMins = (workoutTime / 60) % 60;
            long workoutHrs = (workoutTime / 3600) % 60;

            String lapNumberText = twoDigitFormat.format(lapIndex + 1);
            final String lapTimeText = twoDigitFormat.format(lapHours) + ":" + twoDigitFormat.format(lapMins) + ":" + twoDigitFormat.format(lapSecs);
            // Uses appGlobals.totalDistance, which is the distance since the start, so this column
            // is cumulative rather than per lap.
            final String lapDistanceText = distanceFormat.format(appGlobals.totalDistance / 1000.0F);
            final String totalWorkoutTimeText = twoDigitFormat.format(workoutHrs) + ":" + twoDigitFormat.format(workoutMins) + ":" + twoDigitFormat.format(workoutSecs);
            // Row colour alternates with the parity of lapIndex: laps 1, 3, 5 are cyan and laps 2,
            // 4 are gray.
            final String rowStartTag = "<tr " + ((lapIndex % 2 == 0)
                    ? "style=\"background:cyan;color:black;font-family:Helvetica;font-size:12px;\""
                    : "style=\"background:gray;color:cyan;font-family:Helvetica;font-size:12px;\"") + ">";
            String rowHtml = rowStartTag + "<td valign=\"top\" nowrap=\"nowrap\">" + lapNumberText + "</td>";
            rowHtml = rowHtml + "<td valign=\"top\" nowrap=\"nowrap\">" + lapTimeText + "</td>";
            rowHtml = rowHtml + "<td valign=\"top\" nowrap=\"nowrap\">" + lapDistanceText + "</td>";
            rowHtml = rowHtml + "<td valign=\"top\" nowrap=\"nowrap\">" + totalWorkoutTimeText + "</td></tr>";
            // Prepending keeps the newest lap at the top of the table.
            splitsHtml = rowHtml + splitsHtml;

            String summary = "<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\"><tbody>" + appGlobals.lapTableHeader + splitsHtml + "</tbody></table>";
            String myHtmlString = "<html><body style=\"color:black;font-family:Helvetica;font-size:12px;\"'background-color:transparent' ><p align=\"justify\">" +
                    summary + "</p></body></html>";

            splitsWebView.loadDataWithBaseURL(null, myHtmlString, "text/html", "base64", null);
            Log.d("URL ", myHtmlString);
            updateNotification("iMax", "LAP: " + lapNumberText + " TIME: " + lapTimeText);

            // Restarting the lap chronometer here gives the next lap a fresh time base. It happens
            // only while lapPaused is false.
            if (!lapPaused)
            {
                lapChrono.stop();
                lapChrono.setBase(SystemClock.elapsedRealtime());
                lapChrono.start();
            }
        }
    }

    /**
     * Starts or restarts a workout. The view is kept in anchorView because the later dialogs in
     * PhaseTimer and btnStopNew build on its context.
     */
    public void btnStart(View view) {

        anchorView = view;
        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        appGlobals.startCalendar = Calendar.getInstance();
        appGlobals.startTimeMillis = appGlobals.startCalendar.getTimeInMillis();
        appGlobals.startDate = appGlobals.startCalendar.getTime();
        // Reloading first makes any settings edited since the last run apply to this workout.
        loadPreferences();
        splitsHtml = "";

        splitsWebView.loadDataWithBaseURL(null, splitsHtml, "text/html", "base64", null);
        // Cancels whichever timer the current phase flag says is running, so a restart during a
        // workout never leaves two timers driving the screen.
        if (inLap) lapTimer.cancel();
        if (inWarmUp) phaseTimer.cancel();
        if (inCoolDown) phaseTimer.cancel();
        if (inRest) restTimer.cancel();
        intervalIndex = 0; stepCounter = 0; lapIndex = 0;
        // Without a GPS fix the workout starts only if the user answers "Yes". "No" closes the
        // dialog and leaves nothing started.
        if (!gpsFixed)
        {
            final AlertDialog alertDialog = new AlertDialog.Builder(
                    anchorView.getContext()).create();
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle("GPS not available");
            alertDialog.setMessage("Do you want continue ?");
            alertDialog.setButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startWorkout();
                        }
                    });
            alertDialog.setButton2("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        }
        else
            startWorkout();
    }

    /**
     * A short tap only explains how to stop. Stopping is wired in onCreate to a long press, or to
     * a hold of more than five seconds.
     */
    public void btnStop(final View view)
    {
        Toast.makeText(appGlobals.appContext, "press and hold to stop workout", Toast.LENGTH_SHORT).show();
    }

    private void refreshWorkout()
    {
    }

    /**
     * Records the end time, marks the workout stopped in memory and preferences, exports the track
     * when there is one, and shows the details dialog. Its "Ok" button leads on to saveWorkout.
     */
    private void finishWorkout()
    {
        appGlobals.endCalendar = Calendar.getInstance();
        appGlobals.endTimeMillis = appGlobals.endCalendar.getTimeInMillis();
        appGlobals.endDate = appGlobals.endCalendar.getTime();

        appGlobals.workoutStarted = false;

        // Committed before the dialog appears, so preferences show the workout as stopped even if
        // the dialog is never confirmed.
        prefsEditor.putBoolean("isstarted", appGlobals.workoutStarted);
        prefsEditor.commit();

        // GPX, CSV and summary exports are skipped when no point was recorded.
        if (appGlobals.trackPoints.size() > 0) {
            appGlobals.exerciseLabel = "Outdoor " + appGlobals.exercise;

            WorkoutStore.exportGpx(appGlobals.trackPoints);
            WorkoutStore.writeCsv(appGlobals.trackPoints);
            WorkoutStore.saveSummary();
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setCancelable(false);
        alertDialog.setTitle("Workout Details");

        LinearLayout distanceRow = new LinearLayout(this);
        LinearLayout descriptionRow = new LinearLayout(this);
        LinearLayout dialogLayout = new LinearLayout(this);

        distanceRow.setOrientation(LinearLayout.HORIZONTAL);
        descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        TextView distanceText = new TextView(this);

        TextView descriptionText = new TextView(this);

        // Prefilled with distancePreference, which loadPreferences reads from "prefDistance" with
        // a default of "0".
        final EditText distanceInput = new EditText(this);
        distanceInput.setText(appGlobals.distancePreference);

        final EditText descriptionInput = new EditText(this);
        descriptionInput.setText(appGlobals.exerciseLabel);

        distanceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        distanceText.setText("Distance(meters): ");
        descriptionInput.setInputType(InputType.TYPE_CLASS_TEXT);
        descriptionText.setText("Description: ");
        distanceRow.addView(distanceText);
        distanceRow.addView(distanceInput);
        descriptionRow.addView(descriptionText);
        descriptionRow.addView(descriptionInput);
        dialogLayout.addView(descriptionRow);
        dialogLayout.setPadding(20, 20, 20, 20);

        alertDialog.setView(dialogLayout);

        // Applies the edited distance and description. If fewer than five points were tracked, it
        // substitutes the last known location and, for a stated distance above 100 m, generated
        // pace points, then calls saveWorkout.
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        appGlobals.distancePreference = distanceInput.getText().toString();
                        appGlobals.exerciseLabel = descriptionInput.getText().toString();
                        appGlobals.indoorFlag = "0";

                        if (appGlobals.trackPoints.size() < 5)
                        {
                            // indoorFlag becomes "1" for a workout with fewer than five points.
                            // saveWorkout appends it as the last field of the database row.
                            appGlobals.lastLocation = appGlobals.fetchLastKnownLocation();
                            appGlobals.indoorFlag = "1";
                            appGlobals.lastLocation.setTime(appGlobals.endTimeMillis);

                            // Only a field of one to nine digits is parsed, so an empty
                            // distance field generates no points. The generated points
                            // replace trackPoints entirely.
                            if (appGlobals.distancePreference.matches("\\d{1,9}") && Integer.valueOf(appGlobals.distancePreference) > 100)
                            {
                                WorkoutStore store = new WorkoutStore(null, 0L, 0L, 0);

                                store.generatePacePoints();
                                appGlobals.trackPoints = store.points;
                            }
                        }

                        AppUtils.speak("workout finished");

                        saveWorkout();
                    }
                });

        // manual distance entry only when almost no distance was tracked
        if (appGlobals.totalDistance < 100.0F)
            dialogLayout.addView(distanceRow);

        // The distance row may be added to dialogLayout after setView but before show, and it still
        // appears, because the dialog holds dialogLayout itself.
        alertDialog.show();
    }

    /**
     * Turns the finished workout into a distance, a waypoint list, a CSV summary line, a database
     * row and files named after the start time, then opens ViewMap on them.
     */
    private void saveWorkout()
    {
        // Pads the list with the first and last locations so indices 0 and lastIndex exist. An
        // empty list becomes two points with lastIndex 1.
        if (appGlobals.trackPoints.size() < 5)
        {
            Toast.makeText(getApplicationContext(), "size zero", Toast.LENGTH_SHORT).show();
            appGlobals.trackPoints.add(appGlobals.firstLocation);
            appGlobals.trackPoints.add(appGlobals.lastLocation);
        }

        // Opens the calendar editor prefilled with the workout's times, description and final
        // coordinates. This needs lastLocation to be set.
        if (saveToCalendar) {
            Intent calendarintent = new Intent(Intent.ACTION_EDIT);
            calendarintent.setType("vnd.android.cursor.item/event");
            calendarintent.putExtra("description", appGlobals.exerciseLabel);
            calendarintent.putExtra("beginTime", appGlobals.startTimeMillis);
            calendarintent.putExtra("allDay", false);
            String location = String.valueOf(appGlobals.lastLocation.getLatitude()) + "," + String.valueOf(appGlobals.lastLocation.getLongitude());
            calendarintent.putExtra("eventLocation", location);
            calendarintent.putExtra("endTime", appGlobals.endTimeMillis);
            calendarintent.putExtra("title", appGlobals.exercise + " completed");
            startActivity(calendarintent);
        }

        WorkoutStore.saveWorkout(appGlobals.trackPoints);
        lastIndex = appGlobals.trackPoints.size() - 1;
        Toast.makeText(this, "size " + String.valueOf(lastIndex), Toast.LENGTH_SHORT).show();
        // Sums straight-line distances between neighbours. Points A, B, C give A→B plus B→C, added
        // onto distanceMeters.
        for (int i = 0; i < lastIndex; i++)
        {
            Location location = appGlobals.trackPoints.get(i);
            distanceMeters = distanceMeters + location.distanceTo(appGlobals.trackPoints.get(i + 1));
        }

        String startLatitude = String.valueOf(appGlobals.trackPoints.get(0).getLatitude());
        String startLongitude = String.valueOf(appGlobals.trackPoints.get(0).getLongitude());
        String endLatitude = String.valueOf(appGlobals.trackPoints.get(lastIndex).getLatitude());
        String endLongitude = String.valueOf(appGlobals.trackPoints.get(lastIndex).getLongitude());

        String startPointCord = startLatitude + "," + startLongitude;
        String endPointCord = endLatitude + "," + endLongitude;
        String wayPoints;
        // Up to 20 segments: every point from index 0 to lastIndex − 1 becomes a waypoint, since
        // the end point is sent separately.
        if (lastIndex <= 20)
        {
            wayPoints = String.valueOf(appGlobals.trackPoints.get(0).getLatitude()) + "," + String.valueOf(appGlobals.trackPoints.get(0).getLongitude());

            for (int p = 1; p < lastIndex; p++)
            {
                wayPoints = wayPoints + "|" + String.valueOf(appGlobals.trackPoints.get(p).getLatitude()) + "," + String.valueOf(appGlobals.trackPoints.get(p).getLongitude());
            }
        }
        else
        {
            // sample 20 evenly spaced waypoints
            Integer step = lastIndex / 20;
            // Worked example: lastIndex 105 gives step 5 and waypoints at 5, 10, … 100. Integer
            // division floors, so step × 20 never exceeds lastIndex. US-locale formatting keeps a
            // dot as decimal separator.
            wayPoints = String.format(Locale.US, "%.8f", appGlobals.trackPoints.get(step).getLatitude()) + "," + String.format(Locale.US, "%.8f", appGlobals.trackPoints.get(step).getLongitude());

            for (int idx = 2; idx <= 20; idx++)
            {
                wayPoints = wayPoints + "|"
                        + String.format(Locale.US, "%.8f", appGlobals.trackPoints.get(step * idx).getLatitude()) + "," + String.format(Locale.US, "%.8f", appGlobals.trackPoints.get(step * idx).getLongitude());
            }
        }

        // Joins start, end and the "|"-separated waypoints into mapUrl.
        mapUrl = "http://maps.example/showworkoutmap.php?loc1=" + startPointCord + "&loc2=" + endPointCord + "&way=" + wayPoints;

        String startDateText = timestampFormat.format(appGlobals.startDate);
        String endDateText = timestampFormat.format(appGlobals.endDate);

        // Both times are cut to int before subtracting. The wrapped int difference still equals
        // the true millisecond span for spans under about 24 days.
        remainingSeconds = (appGlobals.endTimeMillis.intValue() - appGlobals.startTimeMillis.intValue()) / 1000;
        workoutSeconds = remainingSeconds % 60;
        workoutMinutes = (remainingSeconds / 60) % 60;
        workoutHours = (remainingSeconds / 3600);

        final String workoutIdText = String.valueOf(appGlobals.startTimeMillis);

        // durationText holds the elapsed clock time as hh:mm:ss, overwriting whatever
        // workoutHours, workoutMinutes and workoutSeconds held before. extraLabel carries the
        // lap-time total set by the stop paths.
        appGlobals.durationText = twoDigitFormat.format(workoutHours) + ":" + twoDigitFormat.format(workoutMinutes) + ":" + twoDigitFormat.format(workoutSeconds);
        appGlobals.extraLabel = twoDigitFormat.format(displayHours) + ":" + twoDigitFormat.format(displayMinutes) + ":" + twoDigitFormat.format(displaySeconds);

        appGlobals.distancePreference = String.valueOf(distanceMeters);
        // Commas in the description would add fields to the comma-separated line, so they become
        // dots.
        appGlobals.exerciseLabel = appGlobals.exerciseLabel.replace(",", ".");
        // Field order is start date, exercise, description, duration, start millis, end millis,
        // start latitude, start longitude, end latitude, end longitude, distance in metres.
        String workoutSummary = startDateText + "," + appGlobals.exercise + "," + appGlobals.exerciseLabel + "," + appGlobals.durationText + "," + workoutIdText + "," + appGlobals.endTimeMillis.toString() + "," + startLatitude + "," + startLongitude + "," + endLatitude + "," + endLongitude + "," + appGlobals.distancePreference;

        String summaryHtml = "<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\"><tbody>" + appGlobals.lapTableHeader + splitsHtml + "</tbody></table>";

        String routeCoordinates = startPointCord + ";" + endPointCord + ";" + wayPoints;

        // The database row carries one more field, indoorFlag. The newline is added only
        // afterwards, for the file copies.
        appGlobals.database.insertWorkout(workoutSummary + "," + appGlobals.indoorFlag);
        workoutSummary = workoutSummary.concat("\n");
        try {

            // MODE_APPEND adds one line per workout to the private workout file. The three
            // external files are written with append false, so a rerun with the same start time
            // overwrites them.
            FileOutputStream fileoutput = openFileOutput(appGlobals.workoutFileName, Context.MODE_APPEND);
            fileoutput.write(workoutSummary.getBytes());
            fileoutput.close();

            FileOutputStream htmlWorkout = new FileOutputStream(new File(
                    getExternalFilesDir(null), workoutIdText + ".html"), false);

            htmlWorkout.write(summaryHtml.getBytes());
            htmlWorkout.close();

            FileOutputStream textWorkout = new FileOutputStream(new File(
                    getExternalFilesDir(null), workoutIdText + ".txt"), false);

            textWorkout.write(workoutSummary.getBytes());
            textWorkout.close();

            FileOutputStream urlWorkout = new FileOutputStream(new File(
                    getExternalFilesDir(null), workoutIdText + ".url"), false);

            urlWorkout.write(routeCoordinates.getBytes());
            urlWorkout.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String UTF8 = "UTF-8";

        try {
            URLEncoder.encode(appGlobals.exercise, UTF8);
            URLEncoder.encode(appGlobals.exerciseLabel, UTF8);
            URLEncoder.encode(endDateText, UTF8);
            URLEncoder.encode(startDateText, UTF8);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // ViewMap receives the extensionless start-time path in the external files directory, next
        // to the .html, .txt and .url files written above.
        Uri pathUri = Uri.fromFile(new File(getExternalFilesDir(null), workoutIdText));
        Intent viewMapIntent = new Intent(this, ViewMap.class);
        viewMapIntent.setData(pathUri);
        prefsEditor.putBoolean("workout_finished", true);
        prefsEditor.commit();
        startActivity(viewMapIntent);
    }

    /**
     * Counts down one work lap. When it ends, the lap is recorded and either a rest or the
     * cool-down begins.
     */
    public class LapTimer extends CountDownTimer {

        public LapTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Called while inLap is still true, which btnSplit requires, so the finished lap gets
            // its row.
            btnSplit();
            lapChrono.stop();
            inLap = false;
            lapTimer.cancel();

            // lapIndex grows only in IntervalTimer, so this branch is taken when it already equals
            // lapCount at the end of a lap, for example when the lap preference is 0.
            if (lapIndex == lapCount)
            {
                effortLabel.setText("Cool Down");
                inCoolDown = true;
                lapChrono.setBase(SystemClock.elapsedRealtime()); lapChrono.start();
                vibrator.vibrate(500);

                displayMinutes = lapMinutes;
                displaySeconds = lapSeconds;
                // Worked example: lapIndex 0 and a 1:30 lap give (0 + 1) × 90 = 90 s, split into 0
                // hours, 1 minute and 30 seconds.
                remainingSeconds = (lapIndex + 1) * (displayMinutes * 60 + displaySeconds);

                displaySeconds = remainingSeconds % 60;
                displayMinutes = (remainingSeconds / 60) % 60;
                displayHours = (remainingSeconds / 3600) % 60;

                phaseTimer = new PhaseTimer((prefCoolDownMinutes * 60 + prefCoolDownSeconds) * 1000, 1000);
                phaseTimer.start();
            }
            else
            {
                // lapIndex is still the zero-based index here, so the first lap is announced as
                // "lap 1".
                AppUtils.speak("lap " + String.valueOf(lapIndex + 1) + " finished");

                effortLabel.setText("Interval " + String.valueOf(lapIndex + 1));
                prefLapMinutes = lapMinutes; prefLapSeconds = lapSeconds;
                intervalIndex = 0;
                // The rest length is read again from preferences at every rest.
                intervalMinutes = Integer.parseInt(prefs.getString("prefIntMin", "0"));
                intervalSeconds = Integer.parseInt(prefs.getString("prefIntSec", "0"));

                lapChrono.setBase(SystemClock.elapsedRealtime());
                lapChrono.start();
                inRest = true;
                inLap = false;
                // A rest of 0:00 makes a zero-length timer that finishes at once, so the next lap
                // follows straight away, and IntervalTimer then skips the "starting lap" speech.
                restTimer = new IntervalTimer((intervalMinutes * 60 + intervalSeconds) * 1000, 1000);
                restTimer.start();
                phaseProgress.setMax(intervalMinutes * 60 + intervalSeconds);
                phaseProgress.setProgress(1);
            }

            String distance = distanceFormat.format(appGlobals.totalDistance / 1000.0F);
            updateNotification("iMax", effortLabel.getText().toString() + "\nDistance : " + distance + " Km");
            AppUtils.playRingtone(appGlobals.lapRingtone);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Progress is the elapsed seconds of the lap: phaseSeconds 90 with 60400 ms left gives
            // 90 − 60 = 30.
            phaseProgress.setProgress(phaseSeconds - Integer.valueOf(Long.toString(millisUntilFinished / 1000)).intValue());
            lastTickMillis = millisUntilFinished;
        }
    }

    /**
     * Drives both warm-up and cool-down. inWarmUp selects the branch in onFinish, and onTick also
     * moves the overall bar by phaseStartProgress.
     */
    public class PhaseTimer extends CountDownTimer {
        String prefKey;

        public PhaseTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            lapChrono.stop();
            phaseTimer.cancel();

            if (inWarmUp)
            {
                AppUtils.speak("warm up finished");

                // The overall bar jumps to the end of the warm-up, and the secondary bar moves to
                // the end of the laps.
                workoutProgress.setProgress(warmUpMinutes * 60 + warmUpSeconds);
                workoutProgress.setSecondaryProgress(warmUpMinutes * 60 + warmUpSeconds + lapCount * ((Hiit.lapMinutes * 60) + Hiit.lapSeconds));
                Log.d("warmup", "finished");
                inLap = true;
                lapPaused = false;
                inWarmUp = false;

                net.simonvt.numberpicker.WorkoutSettings.minutes.put(prefKey, Integer.parseInt(prefs.getString("WarmUpMin", "0")));

                effortLabel.setText("Lap " + String.valueOf(lapIndex + 1) + "/" + String.valueOf(lapCount));
                // The dialog cannot be dismissed, and laps start only when "Go" is pressed. Until
                // then the lap chronometer stays stopped while the workout chronometer keeps
                // running.
                final AlertDialog alertDialog = new AlertDialog.Builder(
                        anchorView.getContext()).create();
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle("Warm Up finished");
                alertDialog.setMessage("Press \"Go\" to start intervals...");
                alertDialog.setCancelable(false);
                alertDialog.setButton("Go",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                updateNotification("iMax", effortLabel.getText().toString() + " Distance : " + appGlobals.getFormattedDistance() + " Km");

                                // phaseSeconds becomes the lap length here. LapTimer ticks and
                                // IntervalTimer's setMax rely on it staying at that value.
                                Hiit.this.phaseSeconds = Hiit.lapMinutes * 60 + Hiit.lapSeconds;
                                phaseProgress.setMax(Hiit.this.phaseSeconds);

                                lapChrono.setBase(SystemClock.elapsedRealtime()); lapChrono.start();

                                Hiit.this.lapTimer = new LapTimer((Hiit.prefLapMinutes * 60 + Hiit.prefLapSeconds) * 1000, 1000);
                                lapTimer.start();
                                AppUtils.speak("starting first Lap");
                            }
                        });
                alertDialog.show();
            }
            else
            {
                Log.d("cooldown", "finished");
                AppUtils.speak("workout finished");

                lapChrono.stop();

                // Fills the overall bar to warm-up plus cool-down plus all laps, which equals
                // totalSeconds.
                workoutProgress.setProgress((Hiit.warmUpMinutes * 60) + Hiit.warmUpSeconds +
                        (Hiit.coolDownMinutes * 60) + Hiit.coolDownSeconds + lapCount * ((Hiit.lapMinutes * 60) + Hiit.lapSeconds));
                phaseProgress.setProgress(Hiit.this.phaseSeconds.intValue());

                // Without this option the cool-down end leaves inCoolDown true and the workout
                // running until the user stops it.
                if (stopAfterCoolDown) {
                    stopButton.setVisibility(View.GONE); startButton.setVisibility(View.VISIBLE);
                    btnSplit();
                    workoutChrono.stop();

                    inCoolDown = false;
                    net.simonvt.numberpicker.WorkoutSettings.minutes.put(prefKey, Integer.parseInt(prefs.getString("CoolDownMin", "0")));
                    // Worked example: a 3:00 cool-down, a 5:00 warm-up, lapIndex 4, 1:30 laps and
                    // 1:00 rests give 180 + 300 + 360 + 240 = 1080 s, that is 0 hours, 18 minutes
                    // and 0 seconds.
                    remainingSeconds = Hiit.coolDownMinutes * 60 + Hiit.coolDownSeconds;
                    remainingSeconds = remainingSeconds + (Hiit.warmUpMinutes * 60 + Hiit.warmUpSeconds);
                    remainingSeconds = remainingSeconds + (Hiit.lapIndex * (Hiit.lapMinutes * 60 + Hiit.lapSeconds));
                    Hiit.workoutMinutes = Integer.valueOf(prefs.getString("prefIntMin", "0"));
                    Hiit.workoutSeconds = Integer.valueOf(prefs.getString("prefIntSec", "0"));

                    remainingSeconds = remainingSeconds + (Hiit.lapIndex * (Hiit.workoutMinutes * 60 + Hiit.workoutSeconds));
                    workoutSeconds = remainingSeconds % 60;
                    workoutMinutes = (remainingSeconds / 60) % 60;
                    workoutHours = (remainingSeconds / 3600 % 60);
                    // The display values keep only lap time: 4 × 90 = 360 s, shown as 00:06:00.
                    // saveWorkout reads them into extraLabel.
                    remainingSeconds = (Hiit.lapIndex * (Hiit.lapMinutes * 60 + Hiit.lapSeconds));

                    displaySeconds = remainingSeconds % 60;
                    displayMinutes = (remainingSeconds / 60) % 60;
                    displayHours = (remainingSeconds / 3600) % 60;

                    updateNotification("iMax", effortLabel.getText().toString() + "\nDistance : " + distanceFormat.format(appGlobals.totalDistance / 1000.0F) + " Km");
                    finishWorkout();
                }
            }

            // The exercise ringtone sounds only when the phase just ended had a positive length.
            if (phaseSeconds > 0)
                AppUtils.playRingtone(appGlobals.exerciseRingtone);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Worked example during a cool-down: phaseSeconds 180, phaseStartProgress 660 and 120 s
            // left give a phase bar of 60 and an overall bar of 720.
            phaseProgress.setProgress((phaseSeconds - Integer.valueOf(Long.toString(millisUntilFinished / 1000)).intValue()));
            workoutProgress.setProgress((phaseSeconds + phaseStartProgress - Integer.valueOf(Long.toString(millisUntilFinished / 1000)).intValue()));
            lastTickMillis = millisUntilFinished;
        }
    }

    /**
     * Counts down the rest after each lap. When it ends, lapIndex advances and the next lap or the
     * cool-down starts.
     */
    public class IntervalTimer extends CountDownTimer {

        public IntervalTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            restTimer.cancel();
            inRest = false;
            // Incremented here and nowhere else during a workout, so lapIndex counts completed
            // lap-and-rest cycles.
            lapIndex++;
            // Rests are not part of totalSeconds, so the overall bar moves only by whole laps:
            // warm-up plus lapIndex × lap length.
            workoutProgress.setProgress(Hiit.warmUpMinutes * 60 + Hiit.warmUpSeconds + lapIndex * (Hiit.lapMinutes * 60 + Hiit.lapSeconds));
            lapChrono.stop();

            // loadPreferences stores true under "Int" only when the rest's minutes × 60 + seconds
            // is positive, so the interval ringtone sounds only after a non-empty rest.
            if (net.simonvt.numberpicker.WorkoutSettings.enabled.get("Int").booleanValue())
                AppUtils.playRingtone(appGlobals.intervalRingtone);

            // With lapIndex now 1 and lapCount 4 another lap starts. At lapIndex 4 the cool-down
            // starts.
            if (lapIndex < lapCount)
            {
                if (intervalMinutes + intervalSeconds > 0) AppUtils.speak("starting lap" + String.valueOf(lapIndex + 1));
                lapChrono.setBase(SystemClock.elapsedRealtime());
                lapChrono.start();
                effortLabel.setText("Lap " + String.valueOf(lapIndex + 1) + "/" + String.valueOf(lapCount));
                phaseProgress.setMax(phaseSeconds);
                inLap = true;
                lapPaused = false;
                Hiit.this.lapTimer = new LapTimer((prefLapMinutes * 60 + prefLapSeconds) * 1000, 1000);
                lapTimer.start();
            }
            else
            {
                effortLabel.setText("Cool Down");
                AppUtils.speak("Starting cool down");
                workoutProgress.setSecondaryProgress(totalSeconds);
                // Cool-down ticks add this offset, so the overall bar continues from the end of
                // the laps rather than from zero.
                Hiit.this.phaseStartProgress = (Hiit.warmUpMinutes * 60) + Hiit.warmUpSeconds + (Hiit.lapCount * ((Hiit.lapMinutes * 60) + Hiit.lapSeconds));
                inCoolDown = true;
                phaseSeconds = (coolDownMinutes * 60) + coolDownSeconds;
                phaseProgress.setMax(phaseSeconds);
                lapChrono.setBase(SystemClock.elapsedRealtime()); lapChrono.start();
                phaseTimer = new PhaseTimer((prefCoolDownMinutes * 60 + prefCoolDownSeconds) * 1000, 1000);
                phaseTimer.start();

                vibrator.vibrate(500);
            }

            updateNotification("iMax", effortLabel.getText().toString() + "\nDistance : " + distanceFormat.format(appGlobals.totalDistance / 1000.0F) + " Km");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Progress is the elapsed seconds of the rest: a 1:00 rest with 45200 ms left gives 60
            // − 45 = 15.
            phaseProgress.setProgress(intervalMinutes * 60 + intervalSeconds - Integer.valueOf(Long.toString(millisUntilFinished / 1000)).intValue());
            lastTickMillis = millisUntilFinished;
        }
    }

    /**
     * Request 4 reopens this screen. Requests 3 and 1 come from the workout setup, and 1 also
     * refreshes the menu icon. Other codes, such as 2 from WorkoutChooser, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 4:
                startActivity(new Intent(this, Hiit.class));
                break;
            case 3:
                // Preferences are reloaded only when no phase is running, so settings edited
                // mid-workout do not change durations the running timers depend on.
                if (!inLap && !inWarmUp && !inCoolDown && !inRest) loadPreferences();
                resumeLabel.setText(appGlobals.exercise + ":" + appGlobals.exerciseLabel);
                break;
            case 1:
                Log.d("distance ", appGlobals.distancePreference);
                if (!inLap && !inWarmUp && !inCoolDown && !inRest) loadPreferences();

                resumeLabel.setText(appGlobals.exercise + ":" + appGlobals.exerciseLabel);
                // optionsMenu is set by onPrepareOptionsMenu, so the menu must have been prepared
                // before this result arrives.
                MenuItem i = optionsMenu.findItem(R.id.setworkout);
                int icon = R.drawable.workout_pictogram;

                if (appGlobals.exercise.equals("Ride"))
                    icon = R.drawable.bike_pictogram_black;
                else if (appGlobals.exercise.equals("Run"))
                    icon = R.drawable.run_pictogram_black;
                else if (appGlobals.exercise.equals("Swim"))
                    icon = R.drawable.swim_pictogram_black;
                else if (appGlobals.exercise.equals("Walk"))
                    icon = R.drawable.walk_pictogram;

                i.setIcon(getResources().getDrawable(icon));
                break;
            default:
                break;
        }
    }

    public void set_workout(View V)
    {
        startActivityForResult(new Intent(this, SetHiit.class), 3);
    }

    @Override
    public void onBackPressed() {
        // During a workout the back key only moves to the home screen without finishing the
        // activity, so the timers keep running.
        if (appGlobals.workoutStarted)
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        else
            finish();
    }

    public void set_workout_type(View V)
    {
        startActivityForResult(new Intent(this, SetHiit.class), 1);
    }

    @Override
    public void onRestart()
    {
        updateNotification("iMax", "onRestart");
        super.onRestart();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Clearing firstCreate means later resumes keep the existing map instead of requesting a
        // new one.
        firstCreate = false;

        if (this.isFinishing())
            updateNotification("iMax", "onPause finishing");
        else
            updateNotification("iMax", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after a fresh creation the static map, which may belong to an
        // earlier activity's fragment, is dropped so setupMap requests one for this activity.
        if (firstCreate) {
            map = null;
            loadPreferences();
        } else if (inLap) {
            Toast.makeText(this, "counting", Toast.LENGTH_SHORT).show();
        }
        if (inWarmUp) {
            Toast.makeText(this, "warmup", Toast.LENGTH_SHORT).show();
        }
        if (inCoolDown) {
            Toast.makeText(this, "cooldown", Toast.LENGTH_SHORT).show();
        }
        if (inRest) {
            Toast.makeText(this, "rest", Toast.LENGTH_SHORT).show();
        }
        // When idle, preferences are loaded again, so the first resume after creation loads them
        // twice.
        if (!inLap && !inWarmUp && !inCoolDown && !inRest) {
            loadPreferences();
            Toast.makeText(getApplicationContext(), "resuming...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "continue workout", Toast.LENGTH_SHORT).show();
        }
        setupMap();
        if (appGlobals.workoutStarted) {
            // Redraws the route only when there are at least two points.
            if (appGlobals.trackPoints != null && appGlobals.trackPoints.size() > 1) {
                drawRoute();
            }
            updateNotification("iMax " + appGlobals.exercise + " Time:", "Distance: " + appGlobals.getFormattedDistance() + " Km");
        }
        // Restores the GPS indicator from appGlobals.gpsFixed, since broadcasts sent while
        // the screen was away may have been missed.
        if (appGlobals.gpsFixed) {
            updateGpsStatus(appGlobals.actionGpsConnected);
        } else {
            updateGpsStatus(appGlobals.actionGpsDisconnected);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);

        return true;
    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        updateNotification("iMax", "onStop");
    }

    /**
     * Discarding does not call finishWorkout, so nothing is exported or saved. It only cancels the
     * running timer and marks the workout finished and stopped in preferences.
     */
    public void confirmExit()
    {
        if (appGlobals.workoutStarted)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle("Close Application");
            alertDialog.setMessage("Discard active workout ?");
            alertDialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            appGlobals.workoutStarted = false;
                            if (inLap) {
                                lapTimer.cancel();
                            }
                            if (inCoolDown || inWarmUp) {
                                phaseTimer.cancel();
                            }
                            if (inRest) {
                                restTimer.cancel();
                            }
                            finish();
                            prefsEditor.putBoolean("workout_finished", true);
                            prefsEditor.putBoolean("isstarted", false);
                            prefsEditor.commit();
                            finish();
                        }
                    });
            alertDialog.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            alertDialog.show();
        }
        else
        {
            finish();
        }
    }

    /**
     * Requests a map only while the static map is null. The callback stores it, centres on the
     * last known location and draws any route, and if the map is not laid out yet it waits for the
     * map to load.
     */
    public void setupMap()
    {
        if (map == null)
        {
            Log.d("Route:", "map is null");
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.maproute);

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap m) {

                    try {
                        // Stored in the static field so that the static drawRoute can reach it.
                        map = m;
                        final Location myLoc = appGlobals.fetchLastKnownLocation();
                        Log.d("MyLocation:", String.valueOf(myLoc.getLatitude()) + ";" + String.valueOf(myLoc.getLongitude()));

                        LatLng myLatLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());

                        try {
                            map.setMyLocationEnabled(true);
                        }
                        catch (final SecurityException e) {
                        }
                        CameraPosition position = new CameraPosition.Builder()
                                .target(myLatLng).zoom(15.0f).build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                        // Called right after centring, so an existing route appears at once. With
                        // no points it ends in the "No Points to draw" toast.
                        drawRoute();
                    } catch (final IllegalStateException e) {
                        // map not laid out yet: draw once it has loaded
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                            @Override
                            public void onMapLoaded() {
                                drawRoute();
                            }
                        });
                    }
                }
            });

            GoogleMapOptions options = new GoogleMapOptions();

            options.zOrderOnTop(true);
        }
    }

    /**
     * The order matters: preferences pick the layout, the notification must exist before any
     * lifecycle callback updates it, and the views are looked up only after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appGlobals = AppGlobalVariables.getInstance();
        appGlobals.lastExtras = savedInstanceState;
        appGlobals.activityClass = Hiit.class;

        if (appGlobals.appContext == null) appGlobals.appContext = this;
        appGlobals.lastIntent = getIntent();

        // The receiver is registered before any view exists. A GPS broadcast arriving before the
        // views are looked up further down would find null fields.
        registerReceiver(actionReceiver, buildIntentFilter());
        // Runs before setContentView because it chooses appGlobals.layoutId from the theme
        // preference.
        loadPreferences();
        setContentView(appGlobals.layoutId);

        Typeface.createFromAsset(getAssets(), "fonts/square_sans_serif.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");

        // force the overflow menu on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }

        // The splash, the action bar setup, map initialisation and the sound pool happen only on a
        // fresh creation, not when the activity is recreated from saved state.
        if (savedInstanceState == null)
        {
            inflater = getLayoutInflater();

            splashView = inflater.inflate(R.layout.splash_hiit,
                    (ViewGroup) findViewById(R.id.splash_hiit));

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(splashView);
            toast.show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.list_background_pressed)));

            MapsInitializer.initialize(this);

            firstCreate = true;
            Log.d("inicio", "oncreate");
            // soundLoaded becomes true when any sample finishes loading, not necessarily both.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool soundPool2, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
            lapSoundId = soundPool.load(this, R.raw.sound1, 1);
            intervalSoundId = soundPool.load(this, R.raw.sound2, 1);
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The volume is a fraction of the maximum: level 7 of 15 gives about 0.47.
            streamVolume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC) /
                    mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        else
        {
            Toast.makeText(getBaseContext(), "oncreate not null", Toast.LENGTH_LONG).show();
            firstCreate = false;
        }

        // The notification's content intent replays the intent that launched this activity.
        contentIntent = PendingIntent.getActivity(appGlobals.appContext, 0, appGlobals.lastIntent, 0);
        buildNotification("iMax", "iMax Trainer App");

        serviceIntent = new Intent(this, MyService.class);
        serviceIntent.setFlags(1);
        // The service replies through this Messenger, so its messages reach the static
        // serviceHandler.
        serviceIntent.putExtra("MESSENGER", new Messenger(serviceHandler));

        startService(serviceIntent);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Kept as fields for startWorkout, finishWorkout, the timers and the dialogs.
        // loadPreferences reads through its own local instance.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        gpsFixed = false;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        effortLabel = (TextView) findViewById(R.id.Effort);
        resumeLabel = (TextView) findViewById(R.id.resume);
        twoDigitFormat.setMinimumIntegerDigits(2);
        fractionFormat.setMinimumFractionDigits(3);
        startButton = (Button) findViewById(R.id.btnstart);
        stopButton = (Button) findViewById(R.id.btnstop);
        // A long press opens the stop dialog, and the handler consumes the event.
        stopButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                btnStopNew(v);
                return true;
            }

        });
        // A hold of more than 5000 ms also opens the stop dialog on release. Returning false
        // leaves the event to the long-click handler as well.
        stopButton.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownMillis = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - touchDownMillis > 5000)
                        btnStopNew(v);
                }
                return false;
            }

        });
        splitsWebView = (WebView) findViewById(R.id.SplitsWebView);
        workoutChrono = (Chronometer) findViewById(R.id.chronometer);
        lapChrono = (Chronometer) findViewById(R.id.chronometer2);
        workoutProgress = (ProgressBar) findViewById(R.id.progressBar);
        phaseProgress = (ProgressBar) findViewById(R.id.progressBar2);
        gpsIcon = (ImageView) findViewById(R.id.idgps);
        gpsStatusLabel = (TextView) findViewById(R.id.gpssignal);
        gpsStatusLabel.setText("GPS Search");

        // The GPS label fades from invisible to visible over 500 ms and back, forever, until a fix
        // clears the animation.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        gpsStatusLabel.startAnimation(blinkAnimation);
        effortLabel.setText("Warm Up");
        resumeLabel.setText(appGlobals.exercise + ":" + appGlobals.exerciseLabel);
    }

    @Override
    public void onDestroy() {

        // A finishing activity removes its notification. Otherwise the notification only changes
        // its text.
        if (this.isFinishing())
            updateNotification("iMax", "remove");
        else
            updateNotification("iMax", "being removed");

        // Stops the location service and unregisters the receiver that onCreate started and
        // registered.
        stopService(serviceIntent);

        unregisterReceiver(actionReceiver);

        // Releases the audio that onCreate and the start and stop beeps took.
        if (soundPool != null) soundPool.release();
        if (toneGenerator != null) toneGenerator.release();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        // The home button goes through confirmExit, which asks before discarding a running
        // workout.
        case android.R.id.home:
            confirmExit();
            break;

        case R.id.setworkout: {
            startActivityForResult(new Intent(this, SetHiit.class), 1);
            break;
        }

        case R.id.showhidemap: {
            ShowHideMap(null);
            break;
        }

        case R.id.menu_settings5:

            Intent i = new Intent(this, WorkoutChooser.class);

            startActivityForResult(i, 2);
            break;

        case R.id.menu_settings2:
            WorkoutHtmlViewer.showWorkout(R.raw.about);

            break;
        case R.id.menu_settings1:
            startActivityForResult(new Intent(this, UserSettingActivityOri.class), 1);
            break;
        case R.id.menu_settings3:

            startActivityForResult(new Intent(this, SetHiit.class), 1);

        default:
            break;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt on every preparation so the setup item's icon follows the current
        // exercise. The menu is kept for onActivityResult.
        menu.clear();
        getMenuInflater().inflate(R.menu.settings, menu);
        MenuItem i = menu.findItem(R.id.setworkout);
        int icon = R.drawable.workout_pictogram;

        if (appGlobals.exercise.equals("Ride"))
            icon = R.drawable.bike_pictogram_black;
        else if (appGlobals.exercise.equals("Run"))
            icon = R.drawable.run_pictogram_black;
        else if (appGlobals.exercise.equals("Swim"))
            icon = R.drawable.swim_pictogram_black;
        else if (appGlobals.exercise.equals("Walk"))
            icon = R.drawable.walk_pictogram;

        i.setIcon(getResources().getDrawable(icon));
        optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Confirms and then stops the workout. anchorView comes from btnStart, and the stop button
     * becomes visible only after startWorkout, so the context exists when this runs.
     */
    public void btnStopNew(final View v) {

        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        final AlertDialog alertDialog = new AlertDialog.Builder(
                anchorView.getContext()).create();

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle("Stop Workout");
        alertDialog.setMessage("Do you want to stop this workout ?");
        alertDialog.setButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        stopButton.setVisibility(View.GONE);
                        startButton.setVisibility(View.VISIBLE);
                        // records the running lap before stopping
                        btnSplit();
                        // Worked example: a 3:00 cool-down, a 5:00 warm-up, lapIndex 2, 1:30 laps
                        // and 1:00 rests give 180 + 300 + 180 + 120 = 780 s, that is 0:13:00. Only
                        // the later display values, 2 × 90 = 180 s, reach saveWorkout.
                        remainingSeconds = coolDownMinutes * 60 + coolDownSeconds;
                        remainingSeconds = remainingSeconds + (warmUpMinutes * 60 + warmUpSeconds);
                        remainingSeconds = remainingSeconds + (lapIndex * (lapMinutes * 60 + lapSeconds));
                        workoutMinutes = Integer.valueOf(prefs.getString("prefIntMin", "0"));
                        workoutSeconds = Integer.valueOf(prefs.getString("prefIntSec", "0"));

                        remainingSeconds = remainingSeconds + (lapIndex * (workoutMinutes * 60 + workoutSeconds));
                        workoutSeconds = remainingSeconds % 60;
                        workoutMinutes = (remainingSeconds / 60) % 60;
                        workoutHours = (remainingSeconds / 3600 % 60);
                        remainingSeconds = (lapIndex * (lapMinutes * 60 + lapSeconds));

                        displaySeconds = remainingSeconds % 60;
                        displayMinutes = (remainingSeconds / 60) % 60;
                        displayHours = (remainingSeconds / 3600) % 60;

                        workoutChrono.stop();
                        lapChrono.stop();

                        // Cancelled by phase flag before the flags are cleared just below. After
                        // that, finishWorkout takes over.
                        if (inLap) { lapTimer.cancel(); }
                        if (inCoolDown || inWarmUp) { phaseTimer.cancel(); }
                        if (inRest) { restTimer.cancel(); }
                        if (lapPaused)
                        {
                            Button pauseButton = (Button) findViewById(R.id.btnpause);
                        }

                        inRest = false;
                        inCoolDown = false;
                        inWarmUp = false;
                        inLap = false;
                        lapPaused = false;
                        finishWorkout();
                    }
                });
        alertDialog.setButton2("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }

    /**
     * Copies every duration and display setting from default preferences into the static fields
     * and appGlobals. Numbers are stored as strings, so a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public void loadPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        saveToCalendar = prefs.getBoolean("save_to_calendar", true);
        stopAfterCoolDown = prefs.getBoolean("stop_after_cooldown", true);
        net.simonvt.numberpicker.WorkoutSettings.minutes.put("LapTime", Integer.parseInt(prefs.getString("prefMin", "1")));
        net.simonvt.numberpicker.WorkoutSettings.seconds.put("LapTime", Integer.parseInt(prefs.getString("prefSec", "0")));
        // Each "> 0" test stores true when minutes × 60 + seconds is positive. For example 0 min
        // 30 s gives 30 and stores true, while 0:00 stores false.
        net.simonvt.numberpicker.WorkoutSettings.enabled.put("LapTime", net.simonvt.numberpicker.WorkoutSettings.minutes.get("LapTime") * 60 + net.simonvt.numberpicker.WorkoutSettings.seconds.get("LapTime") > 0);

        net.simonvt.numberpicker.WorkoutSettings.minutes.put("Laps", Integer.parseInt(prefs.getString("prefLaps", "1")));
        // Laps × 60 is zero only for zero laps. In that case the keyed tables get 1 with a true
        // flag, but lapCount below is still read as 0.
        if (net.simonvt.numberpicker.WorkoutSettings.minutes.get("Laps") * 60 == 0)
        {
            net.simonvt.numberpicker.WorkoutSettings.enabled.put("Laps", true);
            net.simonvt.numberpicker.WorkoutSettings.minutes.put("Laps", 1);
        }
        net.simonvt.numberpicker.WorkoutSettings.minutes.put("Int", Integer.parseInt(prefs.getString("prefIntMin", "0")));
        net.simonvt.numberpicker.WorkoutSettings.seconds.put("Int", Integer.parseInt(prefs.getString("prefIntSec", "0")));
        net.simonvt.numberpicker.WorkoutSettings.enabled.put("Int", net.simonvt.numberpicker.WorkoutSettings.minutes.get("Int") * 60 + net.simonvt.numberpicker.WorkoutSettings.seconds.get("Int") > 0);

        net.simonvt.numberpicker.WorkoutSettings.minutes.put("WarmUp", Integer.parseInt(prefs.getString("WarmUpMin", "1")));
        net.simonvt.numberpicker.WorkoutSettings.seconds.put("WarmUp", Integer.parseInt(prefs.getString("WarmUpSec", "0")));
        net.simonvt.numberpicker.WorkoutSettings.enabled.put("WarmUp", net.simonvt.numberpicker.WorkoutSettings.minutes.get("WarmUp") * 60 + net.simonvt.numberpicker.WorkoutSettings.seconds.get("WarmUp") > 0);

        net.simonvt.numberpicker.WorkoutSettings.minutes.put("CoolDown", Integer.parseInt(prefs.getString("CoolDownMin", "1")));
        net.simonvt.numberpicker.WorkoutSettings.seconds.put("CoolDown", Integer.parseInt(prefs.getString("CoolDownSec", "0")));
        net.simonvt.numberpicker.WorkoutSettings.enabled.put("CoolDown", net.simonvt.numberpicker.WorkoutSettings.minutes.get("CoolDown") * 60 + net.simonvt.numberpicker.WorkoutSettings.seconds.get("CoolDown") > 0);

        prefWarmUpMinutes = Integer.parseInt(prefs.getString("WarmUpMin", "1"));
        warmUpMinutes = prefWarmUpMinutes;
        prefWarmUpSeconds = Integer.parseInt(prefs.getString("WarmUpSec", "0"));
        warmUpSeconds = prefWarmUpSeconds;
        prefCoolDownMinutes = Integer.parseInt(prefs.getString("CoolDownMin", "1"));
        coolDownMinutes = prefCoolDownMinutes;
        prefCoolDownSeconds = Integer.parseInt(prefs.getString("CoolDownSec", "0"));
        coolDownSeconds = prefCoolDownSeconds;
        prefLapMinutes = Integer.parseInt(prefs.getString("prefMin", "1"));
        lapMinutes = prefLapMinutes;
        prefLapSeconds = Integer.parseInt(prefs.getString("prefSec", "0"));
        lapSeconds = prefLapSeconds;
        intervalMinutes = Integer.parseInt(prefs.getString("prefIntMin", "0"));
        intervalSeconds = Integer.parseInt(prefs.getString("prefIntSec", "0"));
        // Defaults: one lap of 1:00, no rest, and a 1:00 warm-up and cool-down.
        prefLaps = Integer.parseInt(prefs.getString("prefLaps", "1"));
        lapCount = prefLaps;

        // Any theme value other than "Red/White" selects the black layout, which ShowHideMap also
        // checks.
        String theme = prefs.getString("prefTheme", "Red/White");
        if (theme.equals("Red/White"))
            appGlobals.layoutId = R.layout.hiit;
        else
            appGlobals.layoutId = R.layout.hiit_black;
        appGlobals.exercise = prefs.getString("prefExercise", "Run");
        appGlobals.distancePreference = prefs.getString("prefDistance", "0");
        // With two-digit padding, a 5:00 warm-up, 4 laps of 1:30 with 0:45 rests and a 3:00
        // cool-down give "[05:00 + 04 x ( 01:30 / 00:45 ) + 03:00]".
        appGlobals.exerciseLabel = "[" + twoDigitFormat.format(prefWarmUpMinutes) + ":"
                + twoDigitFormat.format(prefWarmUpSeconds) + " + " + twoDigitFormat.format(prefLaps) + " x " + "( " +
                twoDigitFormat.format(prefLapMinutes) + ":" + twoDigitFormat.format(prefLapSeconds) + " / " + twoDigitFormat.format(intervalMinutes) + ":" +
                twoDigitFormat.format(intervalSeconds) + " ) + " + twoDigitFormat.format(prefCoolDownMinutes) + ":" + twoDigitFormat.format(prefCoolDownSeconds) + "]";

        // The workout minutes and seconds start out equal to the warm-up. The stop paths and
        // saveWorkout overwrite them later.
        workoutMinutes = prefWarmUpMinutes;
        workoutSeconds = prefWarmUpSeconds;

        if (prefs.getString("ringtonePrefLap", "NULL") != "NULL")
            appGlobals.lapRingtone = Uri.parse(prefs.getString("ringtonePrefLap", "NULL"));
        if (prefs.getString("ringtonePrefInt", "NULL") != "NULL")
            appGlobals.intervalRingtone = Uri.parse(prefs.getString("ringtonePrefInt", "NULL"));

        if (prefs.getString("ringtonePrefExercise", "NULL") != "NULL")
            appGlobals.exerciseRingtone = Uri.parse(prefs.getString("ringtonePrefExercise", "NULL"));
    }

}
