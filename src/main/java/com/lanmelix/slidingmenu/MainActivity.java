/*
 * Main screen of the app. It requests storage, location and phone-state permissions, then copies
 * saved preferences into the shared AppGlobalVariables fields, the static WorkoutSettings maps and
 * the globals instance. It builds an eight-item navigation drawer whose position picks the
 * fragment shown in frame_container. onCreate fixes the order: globals, context, crash handler,
 * permissions, profile, layout, settings, drawer, and finally selectItem(0). The public methods
 * that take a View open external pages, sign-in flows or workout activities, and the network ones
 * run only when checkInternet passes.
 */
package com.lanmelix.slidingmenu;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanmelix.crash.CrashHandler;
import com.lanmelix.imaxintervaltrainer.AppGlobalVariables;
import com.lanmelix.imaxintervaltrainer.InternetChecker;
import com.lanmelix.imaxintervaltrainer.LoginDialog;
import com.lanmelix.imaxintervaltrainer.R;
import com.lanmelix.imaxintervaltrainer.Tempo;
import com.lanmelix.imaxintervaltrainer.WorkoutChooser;
import com.lanmelix.imaxintervaltrainer.WorkoutImport;
import com.lanmelix.imaxintervaltrainer.ConnectionHelper;
import com.lanmelix.imaxintervaltrainer.FileBrowserFragment;
import com.lanmelix.slidingmenu.adapter.NavAdapter;
import com.lanmelix.slidingmenu.model.NavItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity{

    /**
     * Holds the fragment built by selectItem for position 1. selectItem clears both fields first,
     * so after a call at most one of them is non-null.
     */
    Fragment fileBrowserFragment = null;
    /**
     * Holds the fragment built by selectItem for every position except 1. The About menu action
     * also replaces it.
     */
    ContentFragment contentFragment = null;


	private DrawerLayout drawerLayout;
	private ListView menuList;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Shown as the action bar title while the drawer is open. initNavDrawer sets it once to the
	 * activity title.
	 */
	private CharSequence drawerTitle;
	/**
	 * Shown as the action bar title once the drawer closes. The setTitle override keeps it in step
	 * with the last title set.
	 */
	private CharSequence title;
	private String[] navTitles;
	private TypedArray navIcons;

	private ArrayList<NavItem> navItems;
	private NavAdapter navAdapter;
	
	/**
	 * The order matters: onCreate takes indexes 0 to 3 directly when it adds READ_PHONE_STATE to
	 * one combined request.
	 */
	private static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };


    /**
     * Asks for all four permissions in a single request if any one of them is missing, and does
     * nothing when all are granted. It uses request code 1, so the answer arrives in case 1 of
     * onRequestPermissionsResult.
     */
    private static void checkStoragePermissions(Activity activity) {

        int permissionWrite = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionGPSfine = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionGPScoarse = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionWrite != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED  || permissionGPSfine != PackageManager.PERMISSION_GRANTED  || permissionGPScoarse != PackageManager.PERMISSION_GRANTED ) {

            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, permissions,1);
        }
    }

    /**
     * Shared instance of the app-wide state. onCreate and onResume reassign it from getInstance
     * before use, and loadSettings, initNavDrawer and several click handlers read its fields.
     */
    static AppGlobalVariables globals = null;

	SharedPreferences prefs;


	/**
	 * Passes the tapped row position to selectItem unchanged. The position equals the index into
	 * navItems and navTitles, because initNavDrawer adds the rows in title order.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);			
		}		
	}
	/**
	 * Builds the fragment for a drawer position and swaps it into frame_container. It then checks
	 * that row, sets its title and closes the drawer. For example, position 2 gives a
	 * ContentFragment with the trainer_main layout and WorkoutImport as its target activity.
	 * Positions outside 0 to 7 leave both fields null and only log an error. The method needs
	 * initNavDrawer to have run, because it uses menuList, drawerLayout and navTitles.
	 */
	private void selectItem(int position)
	{
		// Reset both fields so a fragment from an earlier selection cannot be picked up by the
		// if/else chain below.
		contentFragment = null;
		fileBrowserFragment = null;

        switch(position)
        {
            case 0:
                contentFragment = new ContentFragment();
                contentFragment.setLayoutId(R.layout.trainer_main);
                break;
            case 1:
                // Position 1 is the only case that uses a different fragment type. It goes into
                // the plain Fragment field, so the else-if branch is the one that commits it.
                fileBrowserFragment = new FileBrowserFragment();
                break;
            case 2:
                contentFragment = new ContentFragment();
                contentFragment.setTargetActivity(WorkoutImport.class);
                contentFragment.setLayoutId(R.layout.trainer_main);
                break;
            case 3:
                contentFragment = new ContentFragment();
                contentFragment.setLayoutId(R.layout.conn_main);

                break;
            case 4:
                contentFragment = new ContentFragment();
                contentFragment.setLayoutId(R.layout.apps_main);

                break;
            case 5:
                contentFragment = new ContentFragment();
                contentFragment.setLayoutId(R.layout.fragment_blank);
                // Positions 5 and 6 reuse the blank layout and give it a raw text resource to
                // display instead of a layout of its own.
                contentFragment.setRawResource(R.raw.help);
                menuList.setItemChecked(0, true);
                menuList.setSelection(0);
                setTitle(navTitles[0]);
                drawerLayout.closeDrawer(menuList);
                break;
            case 6:
                contentFragment = new ContentFragment();
                contentFragment.setLayoutId(R.layout.fragment_blank);
                contentFragment.setRawResource(R.raw.tips);
                menuList.setItemChecked(0, true);
                menuList.setSelection(0);
                setTitle(navTitles[0]);
                drawerLayout.closeDrawer(menuList);
                break;
            case 7:
                contentFragment = new ContentFragment();
                contentFragment.setLayoutId(R.layout.fragment_user);
                break;

            default:

                break;

        }
		// update the main content with selected fragment
		if(contentFragment != null){
		// replace removes whatever fragment is currently in frame_container and puts the new one
		// in its place.
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.frame_container, contentFragment)
		.commit();
		// update the menu list with selected item
		menuList.setItemChecked(position, true);
		menuList.setSelection(position);
		// update the title with selected item title
		setTitle(navTitles[position]);
		// close the drawer
		drawerLayout.closeDrawer(menuList);
		}
		else if(fileBrowserFragment != null){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fileBrowserFragment)
                    .commit();
            // update the menu list with selected item
            menuList.setItemChecked(position, true);
            menuList.setSelection(position);
            // update the title with selected item title
            setTitle(navTitles[position]);
            // close the drawer
            drawerLayout.closeDrawer(menuList);
		}
		else
		{
			// Reached only when the position matched no case, so neither field was set.
			Log.e("MainActivity","Error in creating fragment");
		}
	}

	/**
	 * Builds the drawer rows, the adapter and the toggle that swaps titles. It calls findViewById,
	 * so setContentView must run first. It also reads globals.username and globals.database, so
	 * globals must already be initialized.
	 */
	private void initNavDrawer()
	{
		// get the titles from arrays.xml
		title = drawerTitle = getTitle();
		navTitles = getResources().getStringArray(R.array.nav_drawer_items);
		// Replaces the eighth title with three lines: the username, the time zone id and the
		// upper-cased country code. The nav_drawer_items array must therefore hold at least eight
		// entries.
		navTitles[7] = MainActivity.globals.username + System.getProperty("line.separator") + AppGlobalVariables.timeZoneId + System.getProperty("line.separator") + AppGlobalVariables.countryCode.toUpperCase();
        

		// get the icons from arrays.xml
		navIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		menuList = (ListView) findViewById(R.id.list_slidermenu);

		navItems = new ArrayList<NavItem>();
		// getResourceId returns -1 when the icon array has no resource at that index. The trailing
		// strings are counter texts for rows that show a counter. Row 1 shows the workout count
		// read from the database at this moment.
		navItems.add(new NavItem(navTitles[0], navIcons.getResourceId(0, -1),true,"3"));
		navItems.add(new NavItem(navTitles[1], navIcons.getResourceId(1, -1),true,String.valueOf(MainActivity.globals.database.getWorkoutCount())));
		navItems.add(new NavItem(navTitles[2], navIcons.getResourceId(2, -1)));
		navItems.add(new NavItem(navTitles[3], navIcons.getResourceId(3, -1),true,"6"));
		navItems.add(new NavItem(navTitles[4], navIcons.getResourceId(4, -1),true,"8"));
		navItems.add(new NavItem(navTitles[5], navIcons.getResourceId(5, -1)));
		navItems.add(new NavItem(navTitles[6], navIcons.getResourceId(6, -1)));
		navItems.add(new NavItem(navTitles[7], navIcons.getResourceId(7, -1),true,"+"));

		// The icon ids are all read above, and the TypedArray must not be touched after recycle.
		navIcons.recycle();

		menuList.setOnItemClickListener(new ItemClickListener());

		navAdapter = new NavAdapter(getApplicationContext(),navItems);

		menuList.setAdapter(navAdapter);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.list_background_pressed)));
		// Opening the drawer shows drawerTitle and closing it restores title. Both then invalidate
		// the options menu, so onPrepareOptionsMenu runs again and hides or shows the settings
		// item.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				MainActivity.this.getSupportActionBar().setTitle(drawerTitle);
				MainActivity.this.supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				MainActivity.this.getSupportActionBar().setTitle(title);
				MainActivity.this.supportInvalidateOptionsMenu();
			}
		};
		// Without this listener the toggle never hears drawer events, and neither the title swap
		// nor the menu refresh happens.
		drawerLayout.setDrawerListener(drawerToggle);

	}
	/**
	 * The handlers from here down take a View so they can be bound as click handlers. Those that
	 * open a web page or a sign-in flow first call checkInternet and do nothing when it returns
	 * false.
	 */
	public void _viewgpx(View v)
	{
		if (checkInternet()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.fitnessapp.example/myworkouts.php")));
		}
	}

	public void _workoutlog(View v)
	{
		if (checkInternet()) {
			// Uses the shared appContext, which onCreate sets to this activity.
			Context context = AppGlobalVariables.appContext;
			startActivity(new Intent(context,WorkoutChooser.class));
		}
	}

	//MapMyRun Functions
	public void _mapmyrun(View v)
	{
		if (checkInternet()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mapmyrun.com/workouts")));
		}
	}

	/**
	 * Builds the authorization URL and hands it, with a dialog title and a tag, to
	 * ConnectionHelper.openAuthPage. This handler passes the activity itself, while the other
	 * sign-in handlers pass appContext.
	 */
	public void connect_mapmyrun(View v)
	{
		if (checkInternet())
		{
			ConnectionHelper ch = new ConnectionHelper();
			String url =
					"https://www.mapmyfitness.com/v7.1/oauth2/uacf/authorize/?client_id=YOUR_MAPMYRUN_CLIENT_ID&response_type=code&redirect_uri=https://www.fitnessapp.example/apps/token_mapmyrun.php";
			ch.openAuthPage(this, "Connect with MapMyRun", url, "connect_mapmyrun");
		}
	}

	//RunKeeper Functions
	public void _runkeeper(View v)
	{
		if (checkInternet()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://runkeeper.com/home")));
		}
	}

	public void connect_runkeeper(View v)
	{
		if (checkInternet()) {
			ConnectionHelper cn = new ConnectionHelper();
			// The state parameter carries the username through the authorization round trip.
			String urlRunkeeper = "https://runkeeper.com/apps/authorize?client_id=YOUR_RUNKEEPER_CLIENT_ID&redirect_uri=https://www.fitnessapp.example/apps/token_runkeeper.php&response_type=code&state=" + MainActivity.globals.username;
			Context context = AppGlobalVariables.appContext;
			cn.openAuthPage(context, "Connect with Runkeeper", urlRunkeeper, "connect_runkeeper");
		}
	}

	//Runtastic Functions
	public void _runtastic(View v)
	{
		if (checkInternet())
		{
			Intent tastic;
			// runtasticOk comes from loadSettings. When it is true, runtasticUserId was also
			// loaded there and builds a per-user page. Otherwise the generic home page opens.
			if(AppGlobalVariables.runtasticOk){
				Uri tasticActivity = Uri.parse("https://runtastic.com/en/users/" + AppGlobalVariables.runtasticUserId + "/sport-sessions");
				tastic = new Intent(Intent.ACTION_VIEW, tasticActivity);
				startActivity(tastic);
			}
			else
			{
				Uri tasticActivity = Uri.parse("https://runtastic.com");
				tastic = new Intent(Intent.ACTION_VIEW, tasticActivity);
				startActivity(tastic);
			}
		}
	}

    /**
     * Reads the stored credentials for this service, falling back to "unset" when none are saved.
     * It passes them to LoginDialog together with the service tag "runtastic".
     */
    public void connect_runtastic(View v)
	{
		if (checkInternet()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext);

			// Get any value from our preference file
			String user;
			String password;
			user = prefs.getString("runUser", "unset");
			password = prefs.getString("runPass", "unset");
			LoginDialog.showLoginDialog(AppGlobalVariables.appContext, user, password, "runtastic");
		}
	}

	//Endomondo Functions
	public void _endomondo(View v)
	{
		if (checkInternet()) {
			Intent endoActivity;
			// Works like _runtastic. A per-user latest-workout page opens when endomondoOk is set,
			// and a create-workout page opens otherwise.
			if (AppGlobalVariables.endomondoOk) {
				Uri endoUri = Uri.parse("https://www.endomondo.com/users/" + MainActivity.globals.endomondoUserId + "/workouts/latest");
				endoActivity = new Intent(Intent.ACTION_VIEW, endoUri);
				startActivity(endoActivity);
			}
			else
			{
				Uri endoUri = Uri.parse("https://www.endomondo.com/?wicket:bookmarkablePage=:com.endomondo.web.page.workout.CreateWorkoutPage2");
				endoActivity = new Intent(Intent.ACTION_VIEW, endoUri);
				startActivity(endoActivity);
			}
		}
	}

	public void connect_endomondo(View v)
	{
		if (checkInternet())
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext);

			// Get any value from our preference file
			String user;
			String password;
			user = prefs.getString("endoUser", "unset");
			password = prefs.getString("endoPass", "unset");
			LoginDialog.showLoginDialog(AppGlobalVariables.appContext, user, password, "endomondo");
		}
	}
	//Garmin Functions
	public void _garmin(View v)
	{
		if (checkInternet())
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://connect.garmin.com/modern/activities")));
		}
	}

	/**
	 * Same pattern as connect_runtastic, using the garminUser and garminPass keys and the tag
	 * "garmin".
	 */
	public void _conn_garmin(View v)
	{
		if (checkInternet()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext);
			// Get any value from our preference file.
			String user;
			String password;
			user = prefs.getString("garminUser", "unset");
			password = prefs.getString("garminPass", "unset");
			LoginDialog.showLoginDialog(AppGlobalVariables.appContext, user, password, "garmin");
		}
	}

	//MiCoach
	public void _micoach(View v)
	{
		if (checkInternet())
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://micoach.adidas.com/en/Track/LatestWorkout")));
		}
	}

	//Route
	public void _route(View v)
	{
		Intent routeClass;
		routeClass = new Intent(this, com.lanmelix.imaxintervaltrainer.Route.class);
		routeClass.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(routeClass);
	}

	//Interval
	public void _interval(View v)
	{
		Intent intervalClass;
		intervalClass = new Intent(this, com.lanmelix.imaxintervaltrainer.Hiit.class);
		intervalClass.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(intervalClass);
	}

	//Tempo
	public void _tempo(View v)
	{
		Intent tempoClass;
		tempoClass = new Intent(this, Tempo.class);
		tempoClass.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(tempoClass);
	}

	//GoogleMaps
	public void _googlemaps(View v)
	{
		if (checkInternet())
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/mymaps")));
		}
	}

	//Strava Functions
	public void _strava(View v)
	{
		if (checkInternet())
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.strava.com/athlete/training")));            
		}
	}

    public void connect_strava(View v)
	{
        if (checkInternet()) {
            ConnectionHelper ch = new ConnectionHelper();
            // As in connect_runkeeper, the state parameter carries the username.
            String stravaUrl = "https://www.strava.com/oauth/authorize?client_id=YOUR_STRAVA_CLIENT_ID&response_type=code&redirect_uri=https://www.fitnessapp.example/apps/token_exchange.php&state=" + MainActivity.globals.username + "&scope=write&approval_prompt=auto\n";
            ch.openAuthPage(AppGlobalVariables.appContext, "Connect with Strava", stravaUrl, "connect_strava");
        }
    }

    /**
     * Makes a new InternetChecker on every call and stores it in the shared field. It shows a
     * toast when checkConnection reports no connection. It returns the checker's connected field
     * rather than checkConnection's return value.
     */
    public boolean checkInternet()
	{
		AppGlobalVariables.internetChecker = new InternetChecker(this);
			if(!AppGlobalVariables.internetChecker.checkConnection()) {
				Toast.makeText(AppGlobalVariables.appContext, "Internet Not Available", Toast.LENGTH_SHORT).show();
			}
		return AppGlobalVariables.internetChecker.connected;
	}

	/**
	 * Copies saved preferences into AppGlobalVariables, the WorkoutSettings maps and globals. It
	 * reads MainActivity.globals, so globals must be set first. Integer.parseInt and Long.valueOf
	 * throw NumberFormatException if a stored value is not numeric.
	 */
	public void loadSettings()
	{
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		AppGlobalVariables.stravaToken = customSharedPreference.getString("prefStravaToken", "unset");
		AppGlobalVariables.runkeeperToken = customSharedPreference.getString("prefRunkeeperToken", "unset");
		AppGlobalVariables.mapMyRunToken = customSharedPreference.getString("prefMapMyRunToken", "");
		AppGlobalVariables.garminToken = customSharedPreference.getString("prefGarminUser", "unset");
		
		//booleans
		AppGlobalVariables.runtasticOk = customSharedPreference.getBoolean("prefRuntasticOk", false);
		AppGlobalVariables.endomondoOk = customSharedPreference.getBoolean("prefEndomondoOk", false);
		AppGlobalVariables.garminOk = customSharedPreference.getBoolean("prefGarminOk", false);
		AppGlobalVariables.openGpsSettings = customSharedPreference.getBoolean("open_gps", false);

		AppGlobalVariables.internetChecker = new InternetChecker(this);

		if (AppGlobalVariables.runtasticOk) {
			AppGlobalVariables.runtasticUserId = customSharedPreference.getString("runtasticuser", "unset");
		}
		if (AppGlobalVariables.endomondoOk) {
			AppGlobalVariables.endomondoUserId = customSharedPreference.getString("endomondouser", "unset");
		}
		// Commit the edits!
		editor.commit();
        // onCreate assigns appContext before calling this method, so the fallback only matters
        // when appContext is still null.
        if (AppGlobalVariables.appContext == null) {
            AppGlobalVariables.appContext = this;
        }
        AppGlobalVariables.lastIntent = getIntent();
        // getExternalFilesDir(null) gives the app-specific external directory. It can be null when
        // external storage is unavailable.
        AppGlobalVariables.externalFilesDir = getExternalFilesDir(null);

        AppGlobalVariables.downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        AppGlobalVariables.statusCode = 500;

		// Minutes and seconds are stored separately, and autoLapTime is their total in seconds.
		// For example, prefAutoMin "2" and prefAutoSec "15" give 60*2+15 = 135, which is enabled.
		// The defaults "0" and "0" give 0, which is disabled.
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("AutoLapTime",Integer.parseInt(customSharedPreference.getString("prefAutoMin", "0")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("AutoLapTime",Integer.parseInt(customSharedPreference.getString("prefAutoSec", "0")));
		AppGlobalVariables.autoLapTime = (60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime")) + net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime");
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("AutoLapTime")) + net.simonvt.numberpicker.WorkoutSettings.seconds.get("AutoLapTime") > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("AutoLapTime", true);
		}
		else
		{
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("AutoLapTime", false);
		}

		// Lap time defaults to 1 minute 0 seconds, which is 60 seconds and so enabled. A stored 0
		// and 0 disables it.
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("LapTime",Integer.parseInt(customSharedPreference.getString("prefMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("LapTime",Integer.parseInt(customSharedPreference.getString("prefSec", "0")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("LapTime")) + net.simonvt.numberpicker.WorkoutSettings.seconds.get("LapTime") > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("LapTime", true);
		}
		else
		{
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("LapTime", false);
		}

		// Laps uses only the minutes map, as a plain count. A stored 0 becomes 1 and is marked
		// enabled. For any other value the enabled entry is left as it was.
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("Laps", Integer.parseInt(customSharedPreference.getString("prefLaps", "1")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("Laps")) == 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Laps", true);
			net.simonvt.numberpicker.WorkoutSettings.minutes.put("Laps",1);
		}	

		// Int, WarmUp and CoolDown follow the LapTime rule. A total of 60*minutes+seconds above
		// zero enables the entry, and each defaults to 1 minute.
		net.simonvt.numberpicker.WorkoutSettings.minutes.put("Int",Integer.parseInt(customSharedPreference.getString("prefIntMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("Int",Integer.parseInt(customSharedPreference.getString("prefIntSec", "0")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("Int")) + net.simonvt.numberpicker.WorkoutSettings.seconds.get("Int") > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Int", true);
		}
		else
		{
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("Int", false);
		}

		net.simonvt.numberpicker.WorkoutSettings.minutes.put("WarmUp",Integer.parseInt(customSharedPreference.getString("WarmUpMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("WarmUp",Integer.parseInt(customSharedPreference.getString("WarmUpSec", "0")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("WarmUp")) + net.simonvt.numberpicker.WorkoutSettings.seconds.get("WarmUp") > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("WarmUp", true);
		}
		else
		{
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("WarmUp", false);
		}

		net.simonvt.numberpicker.WorkoutSettings.minutes.put("CoolDown",Integer.parseInt(customSharedPreference.getString("CoolDownMin", "1")));
		net.simonvt.numberpicker.WorkoutSettings.seconds.put("CoolDown",Integer.parseInt(customSharedPreference.getString("CoolDownSec", "0")));
		if ((60 * net.simonvt.numberpicker.WorkoutSettings.minutes.get("CoolDown")) + net.simonvt.numberpicker.WorkoutSettings.seconds.get("CoolDown") > 0) {
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("CoolDown", true);
		}
		else
		{
			net.simonvt.numberpicker.WorkoutSettings.enabled.put("CoolDown", false);
		}
		//strings
		net.simonvt.numberpicker.WorkoutSettings.exercise = customSharedPreference.getString("prefExercise", "Run");
		MainActivity.globals.exercise = customSharedPreference.getString("prefExercise", "Run");
		net.simonvt.numberpicker.WorkoutSettings.distancePreference = customSharedPreference.getString("prefDistance", "0");
		MainActivity.globals.distancePreference = customSharedPreference.getString("prefDistance", "0");
		net.simonvt.numberpicker.WorkoutSettings.exerciseLabel = "Indoor " + net.simonvt.numberpicker.WorkoutSettings.exercise;
		AppGlobalVariables.exerciseLabel = "Indoor " + net.simonvt.numberpicker.WorkoutSettings.exercise;
		// GPS distance, time and accuracy default to 10, 10 and 30, and the long toast below shows
		// the values now in effect.
		AppGlobalVariables.gpsDistanceInterval = Long.valueOf(customSharedPreference.getString("GpsDistance", "10"));
		AppGlobalVariables.gpsTimeInterval = Long.valueOf(customSharedPreference.getString("GpsTime", "10"));
		AppGlobalVariables.gpsAccuracyThreshold = Long.valueOf(customSharedPreference.getString("GpsAccuracy", "30"));
		Toast.makeText(AppGlobalVariables.appContext, "Gps Configuration:" + "\n" +
                        "Meters:" + AppGlobalVariables.gpsDistanceInterval +
                        "\n" + "Seconds:" + AppGlobalVariables.gpsTimeInterval +
                        "\n" + "Accuracy:" + AppGlobalVariables.gpsAccuracyThreshold,
                Toast.LENGTH_LONG).show();
		if (customSharedPreference.getString("ringtonePrefLap", "NULL") != "NULL") {
			MainActivity.globals.lapRingtone = Uri.parse(customSharedPreference.getString("ringtonePrefLap", "NULL"));
		}
		if (customSharedPreference.getString("ringtonePrefInt", "NULL") != "NULL") {
			MainActivity.globals.intervalRingtone =  Uri.parse(customSharedPreference.getString("ringtonePrefInt", "NULL"));
		}
		if (customSharedPreference.getString("ringtonePrefExercise", "NULL") != "NULL") {
			MainActivity.globals.exerciseRingtone =  Uri.parse(customSharedPreference.getString("ringtonePrefExercise", "NULL"));
		}
	}

	/**
	 * While a workout is running, Back sends the user to the home screen, so this activity is not
	 * finished. Otherwise it finishes.
	 */
	@Override
	public void onBackPressed()
	{
		if(AppGlobalVariables.workoutStarted) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
		}
		else {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle must learn of configuration changes to keep its drawer indicator in sync.
		drawerToggle.onConfigurationChanged(newConfig);
	}	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        globals = globals.getInstance();

        // Set early because the crash handler, loadSettings and the click handlers all use
        // appContext.
        AppGlobalVariables.appContext = this;

		//Setup custom crash handler
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(AppGlobalVariables.externalStoragePath));

	    // If READ_PHONE_STATE is missing, a single request covers it plus all four entries of
	    // permissions. Otherwise checkStoragePermissions asks only for whichever of the four is
	    // missing. Both paths use request code 1.
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, permissions[0], permissions[1], permissions[2], permissions[3]}, 1);
		}
		else
		checkStoragePermissions(this);

		// Must run before loadSettings and initNavDrawer, which read fields of globals such as
		// username and database.
		globals.initialize();
		globals.loadProfile();
		setContentView(R.layout.activity_main);
		loadSettings();

	    // Sets ViewConfiguration's private sHasPermanentMenuKey flag to false through reflection,
	    // so the action bar shows an overflow menu even on devices with a menu key. Any failure,
	    // such as a missing field, is ignored.
	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if (menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception ex) {
	    }
	    // Keeps the screen on while this activity's window is visible.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers. When "gps" is
	    // absent and the open_gps preference loaded by loadSettings is true, the system location
	    // settings screen opens.
	    String provider = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    Boolean enabled = provider.contains("gps");
	    if(!enabled)
	    {
	    	if(AppGlobalVariables.openGpsSettings)
	    	{
	    		startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	    	}	    	
	    }
		// The drawer needs the inflated layout and loaded globals, and selectItem(0) needs the
		// drawer. That is why these two calls come last.
		initNavDrawer();	
		
		// Select first menu item by default and show Fragment accordingly.
		selectItem(0);
	}

	/**
	 * The drawer toggle gets the event first. If it handled the home-icon tap, the switch below is
	 * skipped.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		//Handle action buttons
		switch(item.getItemId()) {
		case R.id.action_settings:
			Intent intSettings = new Intent(this, com.lanmelix.imaxintervaltrainer.UserSettingActivityOri.class);
			startActivity(intSettings);
			return true;
        case R.id.menu_settings2:
            // Shows the about text in the blank layout. Unlike selectItem, it leaves the checked
            // drawer row and the title unchanged.
            contentFragment = new ContentFragment();
            contentFragment.setLayoutId(R.layout.fragment_blank);
            contentFragment.setRawResource(R.raw.about);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, contentFragment)
                    .commit();
            return true;
        case R.id.checkforupdates:
            // Opens the app's store listing through a market URI.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=com.lanmelix.imaxintervaltrainer"));
            startActivity(goToMarket);
            return true;
        default:
			return super.onOptionsItemSelected(item);
		}

	}
	/**
	 * Syncs the toggle indicator once the activity has restored its state, so it matches whether
	 * the drawer is open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	/**
	 * Runs again after each supportInvalidateOptionsMenu call from the toggle, so the settings
	 * item is hidden exactly while the drawer is open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content
		// view
		boolean drawerOpen = drawerLayout.isDrawerOpen(menuList);
		menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Only the first grant result decides the outcome. If it is granted, a toast is shown for
	 * every permission that was requested. An empty result array, as when the request is
	 * cancelled, goes to the denied branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					for(int i = 0; i < permissions.length; i++)
					{
						Toast.makeText(this, "Permission granted to " + permissions[i], Toast.LENGTH_SHORT).show();
					}
				} else {

					Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
				}
				return;
			}

		}
	}

	/**
	 * If a workout is running in another activity, that activity is started again so the user
	 * returns to it. When activityClass is MainActivity itself, nothing is started.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		globals = globals.getInstance();
		if(AppGlobalVariables.workoutStarted) {
			Intent intent = new Intent(this, AppGlobalVariables.activityClass);
			if(AppGlobalVariables.activityClass != MainActivity.class) {
				startActivity(intent);
			}
		}
	}

	/**
	 * Stores the title as well as showing it, so onDrawerClosed can restore the title of the last
	 * selected item.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		this.title = title;
		getSupportActionBar().setTitle(title);
	}

}
