/*
 * Opens a recorded workout from the file URI in the launching intent, uploads its files, and shows
 * it in a WorkoutMapFragment with a drawer and menu for uploading and sharing. onCreate derives
 * workoutPath, baseName and nameParts, and every later handler builds file names, server URLs and
 * snapshot names from them, so onCreate must run first. googleMap is filled in by
 * MapReadyCallback, which calls drawTrack. mapLoadedCallback then requests a snapshot, and
 * snapshotCallback writes it as a JPEG and queues it for upload. Uploads go through uploadFile,
 * which skips any file that already has a matching ".upload" marker file.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanmelix.client.WebClient;
import com.lanmelix.endomondo.EndomondoClient;
import com.lanmelix.slidingmenu.adapter.NavAdapter;
import com.lanmelix.slidingmenu.model.NavItem;
import com.lanmelix.tracking.GpxParser;
import com.lanmelix.tracking.TimedPosition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ViewMap_fragment extends android.support.v7.app.AppCompatActivity {

	/**
	 * Passes the tapped row index straight to selectDrawerItem, so a row's position in navItems
	 * decides which upload runs.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			selectDrawerItem(pos);
		}
	}

	/**
	 * Created in setupDrawer; onPostCreate, onConfigurationChanged and onOptionsItemSelected all
	 * use it, so setupDrawer must run in onCreate before any of them.
	 */
	private ActionBarDrawerToggle drawerToggle;
	private String[] menuTitles;
	private TypedArray menuIcons;
	private ListView drawerList;
	private DrawerLayout drawerLayout;
	private ArrayList<NavItem> navItems;
	private NavAdapter navAdapter;
	/**
	 * Title shown while the drawer is closed; setTitle overwrites it, so the last chosen service
	 * name comes back when the drawer closes.
	 */
	private CharSequence mainTitle;
	private CharSequence drawerTitle;

	/**
	 * Position 99 is not a drawer row; onCreate uses it to install the map fragment. Positions 0
	 * to 4 run one upload handler, then check and select that row, set the title from menuTitles
	 * and close the drawer. Any other position falls to default and does nothing.
	 */
	private void selectDrawerItem(int position) {
		switch (position) {
			// shows the workout map
			case 99:
				WorkoutMapFragment workoutmap = new WorkoutMapFragment();
				workoutmap.setLayoutId(R.layout.viewmap);
				// Receives the first line of the workout's .txt file, so readFirstLine must have
				// run before this case is selected.
				workoutmap.setWorkoutRecord(workoutData);
				workoutmap.setWorkoutFileName(workoutPath);
				// replace drops whatever fragment frame_container held, so selecting 99 again
				// swaps in a fresh map fragment.
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, workoutmap).commit();

				break;
			case 0:
				// A throwaway View is passed only to fit the handler signature; the shown upload
				// handlers never read their View argument.
				_strava(new View(this));
				drawerList.setItemChecked(0, true);
				drawerList.setSelection(0);
				setTitle(menuTitles[0]);
				drawerLayout.closeDrawer(drawerList);
				break;
			case 1:
				_runkeeper(new View(this));
				drawerList.setItemChecked(position, true);
				drawerList.setSelection(position);
				setTitle(menuTitles[position]);
				drawerLayout.closeDrawer(drawerList);
				break;
				case 2:
					_mapmyrun(new View(this));
					drawerList.setItemChecked(position, true);
					drawerList.setSelection(position);
					setTitle(menuTitles[position]);
					drawerLayout.closeDrawer(drawerList);
					break;
			case 3:
				_runtastic(new View(this));
				drawerList.setItemChecked(position, true);
				drawerList.setSelection(position);
				setTitle(menuTitles[position]);
				drawerLayout.closeDrawer(drawerList);
				break;
			case 4:
				_endomondo(new View(this));
				drawerList.setItemChecked(position, true);
				drawerList.setSelection(position);
				setTitle(menuTitles[position]);
				drawerLayout.closeDrawer(drawerList);
				break;


			default:
				break;
		}
	}

	/**
	 * Must run after setContentView because it looks up drawer_layout and list_slidermenu. The
	 * order of the navItems adds fixes the positions that selectDrawerItem switches on, and the
	 * titles come separately from the nav_drawer_items array.
	 */
	private void setupDrawer() {
		// Both titles start as the activity's own title; only mainTitle changes afterwards.
		mainTitle = drawerTitle = getTitle();
		menuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		menuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Add order matters: index 0 is the first row and maps to case 0 in selectDrawerItem,
		// index 1 to case 1, and so on.
		navItems = new ArrayList<>();
		// Strava
		navItems.add(new NavItem("Strava", R.drawable.stravax32));
		// RunKeeper
		navItems.add(new NavItem("RunKeeper", R.drawable.runkeeperx32));
		// MapMyRun
		navItems.add(new NavItem("MapMyRun", R.drawable.mapmyridex32));
		// Runtastic
		navItems.add(new NavItem("Runtastic", R.drawable.runtasticx32));
		// Endomondo
		navItems.add(new NavItem("Endomondo", R.drawable.endomondox32));
		// Garmin
		navItems.add(new NavItem("Garmin", R.drawable.garminx32));

		menuIcons.recycle();

		drawerList.setOnItemClickListener(new DrawerItemClickListener());

		navAdapter = new NavAdapter(getApplicationContext(), navItems);
		drawerList.setAdapter(navAdapter);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.list_background_pressed)));

		// Swaps the action bar title between drawerTitle and mainTitle as the drawer opens and
		// closes. It invalidates the options menu each time so onPrepareOptionsMenu runs again.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				ViewMap_fragment.this.getSupportActionBar().setTitle(drawerTitle);
				ViewMap_fragment.this.supportInvalidateOptionsMenu();
			}

				@Override
				public void onDrawerSlide(View v, float off) {
				// keep the drawer drawn above the main content while it slides
				super.onDrawerSlide(v, off);
				drawerLayout.bringChildToFront(v);
				v.requestLayout();
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				ViewMap_fragment.this.getSupportActionBar().setTitle(mainTitle);
				ViewMap_fragment.this.supportInvalidateOptionsMenu();
			}

		};

		// Routes drawer open, close and slide events to the toggle above.
		drawerLayout.setDrawerListener(drawerToggle);
	}




	File workoutFile;
	File workoutDir;

	/**
	 * The workout file name split on dots; nameParts[0] names the snapshot image and the file sent
	 * to the upload server. For "run1.abc" it is ["run1", "abc"].
	 */
	String[] nameParts;

	String finishTime;
	String startTime;

	/**
	 * Reset to 0 by each drawTrack call and raised once per point added inside its inner loop.
	 */
	Integer pointCount;

	TextView workoutElevation;
	String  workoutTitle;
	TextView workoutResume;

	/**
	 * First line of the workout's .txt file, or null if it is empty or unreadable.
	 */
	String workoutData;
	/**
	 * Sent as the trainer parameter in the _strava upload URL.
	 */
	String trainerId = "1";

	TextView workoutName;
	TextView workoutSpeed;
	TextView workoutDuration;
	TextView workoutDistance;
	
	FrameLayout frameContainer;
	String activityType;
	/**
	 * Parent folder plus the file name up to its first dot, e.g. "/w/run1.abc" gives "/w/run1".
	 * _endomondo, _runtastic, _share and _upload build their file names from it.
	 */
	String baseName;
	/**
	 * Full path taken from the intent URI; extensions are appended to it unchanged, so
	 * "/w/run1.abc" leads to "/w/run1.abc.gpx". It matches baseName only when the file name has no
	 * dot.
	 */
	String workoutPath;
	/**
	 * Assigned only in _imax. The share methods concatenate it, and Java renders a null value as
	 * "null" in the text.
	 */
	String workoutUrl;

	/**
	 * Picks a modality code from activityType by exact string match, starting from "0". It creates
	 * a client from the stored credentials ("unset" if missing), uploads baseName + ".gpx" and
	 * reports the outcome through openAuthPage. A null id gets the check-credentials message.
	 */
	public void _endomondo(View _view) {
		if (isNetworkAvailable()) {
			ConnectionHelper connectionHelper = new ConnectionHelper();
			String _modality = "0";
			if (activityType.equals("Ride")) {
				_modality = "2";
			}
			if (activityType.equals("Swim")) {
				_modality = "20";
			}
			if (activityType.equals("Walk")) {
				_modality = "18";
			}
			if (activityType.equals("Workout")) {
				_modality = "22";
			}

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Stored in AppGlobalVariables, so a fresh client built from the current preferences
			// replaces any earlier one on every call.
			AppGlobalVariables.endomondoClient = new EndomondoClient(sharedPreferences.getString("endoUser", "unset"), sharedPreferences.getString("endoPass", "unset"));
			String _workoutId = AppGlobalVariables.endomondoClient.uploadWorkout(this, new File(baseName + ".gpx"), _modality);
			if (_workoutId != null) {
				if (_workoutId != "0") {
					connectionHelper.openAuthPage(this, "Endomondo upload", "Workout " + activityType + " imported Sucessfull ! Please check at https://www.endomondo.com/users/" + AppGlobalVariables.endomondoClient.getSession().getUserId() + "/workouts/" + _workoutId, "runtastic_upload");
				} else {
					connectionHelper.openAuthPage(this, "Endomondo upload", "Workout " + activityType + " imported Failed " + AppGlobalVariables.endomondoClient.getSession().getLastError(), "endomondo_upload");
				}
			} else {
				connectionHelper.openAuthPage(this, "Endomondo upload", "Workout " + activityType + " imported Failed ! Please check at username and password", "endomondo_upload");
			}

		}
	}

	/**
	 * Wraps workoutUrl in an HTML document string sent as plain text and aims the send at a single
	 * package. startActivity throws ActivityNotFoundException if that package is not installed.
	 */
	public void _fb(View _view) {
		Intent facebookIntent = new Intent(android.content.Intent.ACTION_SEND);
		facebookIntent.setType("text/plain");
		String text = "<!DOCTYPE html><html><body>" + workoutUrl + "</body></html>";

		facebookIntent.putExtra(Intent.EXTRA_TEXT, text);

		facebookIntent.setPackage("com.facebook.katana");
		startActivity(facebookIntent);
	}

	/**
	 * Queues the .gpx, .txt and .jpeg for upload, skipping any file that has a marker. It then
	 * sets workoutUrl from nameParts[0] and opens it in a viewer.
	 */
	public void _imax(View _view) {

		if (isNetworkAvailable()) {
			uploadFile(workoutPath + ".gpx");
			uploadFile(workoutPath + ".txt");
			uploadFile(workoutPath + ".jpeg");

			// This is the only place workoutUrl is set, so sharing before this handler has run
			// sends no link.
			workoutUrl = "http://www.trainer-apps.example/apps/showworkout.php?file=" + nameParts[0];

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(workoutUrl)));
		}

	}

	/**
	 * Uploads the .gpx, then URL-encodes the title; if encoding throws, the description stays
	 * empty. With a non-empty global token it asks the upload server to forward the file, passing
	 * the token, type, title, time zone and file name. Otherwise it opens the service's device
	 * page in a browser.
	 */
	public void _mapmyrun(View _view) {
		if (isNetworkAvailable()) {

			uploadFile(workoutPath + ".gpx");
			String _title = "";

			try {
				_title = URLEncoder.encode(workoutTitle, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (!AppGlobalVariables.mapMyRunToken.isEmpty()) {

				ConnectionHelper connectionHelper = new ConnectionHelper();
				connectionHelper.openAuthPage(this, "MapMyRun upload", "https://www.trainer-apps.example/apps/upload_mapmyrun.php?token=" + AppGlobalVariables.mapMyRunToken + "&workout=" + activityType + "&description=" + _title + "&tz=" + AppGlobalVariables.timeZoneId + "&file=" + nameParts[0] + ".gpx", "mapmyrun_upload");
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mapmyrun.com/device")));
			}
		}

	}

	/**
	 * Asynchronous: snapshot returns at once and the callback later writes nameParts[0] + ".jpeg"
	 * into the external files folder at JPEG quality 90, then offers it through shareImage.
	 * googleMap must already be set by MapReadyCallback.
	 */
	public void _png(View view) {
		final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				try {
					File file = new File(AppGlobalVariables.externalFilesDir, nameParts[0] + ".jpeg");
					OutputStream out = new FileOutputStream(file);
					snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);

					out.flush();
					out.close();
					shareImage(file);

				} catch (java.io.FileNotFoundException e) {
					Log.d("ImageCapture", "FileNotFoundException");
					Log.d("ImageCapture", e.getMessage());
				} catch (IOException e) {
					Log.d("ImageCapture", "IOException");
					Log.d("ImageCapture", e.getMessage());
				}
			}
		};

		Toast.makeText(AppGlobalVariables.appContext,"Map snapshot",Toast.LENGTH_SHORT).show();
		googleMap.snapshot(callback);


	}


	/**
	 * Saves the drawing cache of the whole root view as a PNG rather than a map snapshot.
	 */
	public void _png_old(View _view) {
		Bitmap bitmap = captureScreen();
		saveBitmap(bitmap);
	}

	/**
	 * Same flow as _mapmyrun, but the stored token is used only when it is exactly 32 characters
	 * long. Any other length sends the user to the service's activity page instead.
	 */
	public void _runkeeper(View _view) {
		if (isNetworkAvailable()) {
			uploadFile(workoutPath + ".gpx");
			String _title = "";
			try {
				_title = URLEncoder.encode(workoutTitle, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (AppGlobalVariables.runkeeperToken.length() == 32) {
				ConnectionHelper connectionHelper = new ConnectionHelper();
				connectionHelper.openAuthPage(this, "Runkeeper upload", "https://www.trainer-apps.example/apps/upload_runkeeper.php?token=" + AppGlobalVariables.runkeeperToken + "&workout=" + activityType + "&description=" + _title + "&tz=" + AppGlobalVariables.timeZoneId + "&file=" + nameParts[0] + ".gpx\n", "runkeeper_upload");
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://runkeeper.com/new/activity")));
			}
		}
	}

	/**
	 * Same flow as _endomondo with its own modality codes and stored credentials. After a
	 * successful upload it also calls updateSportType with the same modality before reporting.
	 */
	public void _runtastic(View _view) {
		if (isNetworkAvailable()) {
			ConnectionHelper connectionHelper = new ConnectionHelper();

			String _modality = "1";
			if (activityType.equals("Ride")) {
				_modality = "3";
			}
			if (activityType.equals("Swim")) {
				_modality = "18";
			}
			if (activityType.equals("Walk")) {
				_modality = "19";
			}
			if (activityType.equals("Workout")) {
				_modality = "5";
			}

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			AppGlobalVariables.runtasticClient = new WebClient(sharedPreferences.getString("runUser", "unset"), sharedPreferences.getString("runPass", "unset"));
			// Uses baseName + ".gpx", not workoutPath, so the file found here differs when the
			// workout name contains a dot.
			String _sessionId = AppGlobalVariables.runtasticClient.uploadSession(this, new File(baseName + ".gpx"), _modality);
			if (_sessionId != null) {
				if (_sessionId != "0") {

					AppGlobalVariables.runtasticClient.updateSportType(this, _sessionId, _modality);
					connectionHelper.openAuthPage(this, "Runtastic upload", "Workout " + activityType + " imported Sucessfull ! Please check at https://www.runtastic.com/en/users/" + AppGlobalVariables.runtasticClient.currentAccount.getUserId() + "/sport-sessions", "runtastic_upload");

				} else {
					connectionHelper.openAuthPage(this, "Runtastic upload", "Workout " + activityType + " imported Failed " + AppGlobalVariables.runtasticClient.currentAccount.getLastError(), "runtastic_upload");
				}

			} else {
				connectionHelper.openAuthPage(this, "Runtastic upload", "Workout " + activityType + " imported Failed ! Please check at username and password", "runtastic_upload");
			}
		}
	}

	/**
	 * Queues the three baseName files for upload, then opens a chooser. The chooser carries the
	 * .jpeg as a stream plus a text made of workoutUrl, the title and the resume, distance,
	 * duration and speed labels.
	 */
	public void _share(View _view) {
		uploadFile(baseName + ".gpx");
		uploadFile(baseName + ".txt");
		uploadFile(baseName + ".jpeg");

		Intent myIntent = new Intent(Intent.ACTION_SEND);
		myIntent.setType("text/plain");

		Uri myUri = Uri.fromFile(new File(baseName + ".jpeg"));

		myIntent.putExtra(Intent.EXTRA_STREAM, myUri);
		myIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " workout completed");
		myIntent.putExtra(Intent.EXTRA_TEXT, workoutUrl + "\nDETAILS :" + workoutTitle + "\n" + workoutResume.getText().toString() + "\n" + workoutDistance.getText().toString() + "\n" + workoutDuration.getText().toString() + "\n" + workoutSpeed.getText().toString());

		startActivity(Intent.createChooser(myIntent, "Share using"));
	}
	public void _share_old1(View _view) {
		Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
		whatsappIntent.setType("text/plain");
		whatsappIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " completed");
		whatsappIntent.putExtra(Intent.EXTRA_TEXT, workoutUrl);
		startActivity(whatsappIntent);
	}

	/**
	 * Html.fromHtml turns the tags into styled text, so the target gets a clickable "Workout
	 * Route" link rather than raw markup.
	 */
	public void _share_old2(View _view) {
		Intent whatsappIntent = new Intent(android.content.Intent.ACTION_SEND);
		whatsappIntent.setType("text/plain");
		whatsappIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " completed");
		String anchor = "<a href=\"" + workoutUrl + "\">Workout Route</a>";
		String title = "<p>WORKOUT :" + workoutTitle + "</p>";
		String start = "<p>START   :" + startTime + "</p>";
		String finish = "<p>FINISH  :" + finishTime + "</p>";
		String duration = "<p>" + workoutDuration.getText().toString() + "</p>";
		whatsappIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(anchor + title + start + finish + duration));

		startActivity(whatsappIntent);
	}

	/**
	 * Like _share_old2, but lists resume, distance, duration and speed instead of start and finish
	 * times, and goes through a chooser.
	 */
	public void _share_old3(View _view) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " completed");
		String anchor = "<a href=\"" + workoutUrl + "\">Workout Route</a>";
		String title = "<p>WORKOUT :" + workoutTitle + "</p>";
		String resume = "<p>" + workoutResume.getText().toString() + "</p>";
		String distance = "<p>" + workoutDistance.getText().toString() + "</p>";
		String duration = "<p>" + workoutDuration.getText().toString() + "</p>";
		String speed = "<p>" + workoutSpeed.getText().toString() + "</p>";
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(anchor + title + resume + distance + duration + speed));
		startActivity(Intent.createChooser(shareIntent, "Share using"));
	}

	/**
	 * Like _runkeeper, but the token must be exactly 40 characters, the time zone is not sent and
	 * trainerId is added to the request.
	 */
	public void _strava(View _view) {
		if (isNetworkAvailable()) {
			uploadFile(workoutPath + ".gpx");
			String _title = "";
			try {
				_title = URLEncoder.encode(workoutTitle, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (AppGlobalVariables.stravaToken.length() == 40) {
				ConnectionHelper connectionHelper = new ConnectionHelper();
				connectionHelper.openAuthPage(this, "Strava upload", "https://www.trainer-apps.example/apps/upload_strava.php?token=" + AppGlobalVariables.stravaToken + "&workout=" + activityType + "&trainer=" + trainerId + "&description=" + _title + "&file=" + nameParts[0] + ".gpx\n", "strava_upload");
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.strava.com/upload/select")));
			}
		}
	}

	public void _strava_old(View _view) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.strava.com/upload/select")));
	}

	/**
	 * Reuses one Intent for three launches, changing its data in between. Each
	 * startActivityForResult call sends the intent as it is at that moment. Unlike uploadFile,
	 * this checks no ".upload" marker, so files are sent again.
	 */
	public void _upload(View _view) {
		if (isNetworkAvailable())
		{

			Intent i = new Intent(this, UploadToServer.class);
			i.setData(Uri.fromFile(new File(baseName + ".txt")));
			startActivityForResult(i, 0);
			i.setData(Uri.fromFile(new File(baseName + ".gpx")));
			startActivityForResult(i, 0);
			i.setData(Uri.fromFile(new File(baseName + ".jpeg")));
			startActivityForResult(i, 0);
		}
	}

	/**
	 * Saves a bitmap as a PNG file named after the workout.
	 * 
	 * @param bitmap
	 *            The bitmap to save to disk.
	 */
	public void saveBitmap(Bitmap bitmap) {
		// PNG output is lossless, so the quality value of 100 does not change the result.
		File imagePath = new File(AppGlobalVariables.externalFilesDir, nameParts[0] + ".png");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("GREC", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("GREC", e.getMessage(), e);
		}
	}

	/**
	 * Does nothing if the file is missing; otherwise it offers the image through a chooser as
	 * image/jpeg.
	 */
	public void shareImage(File file) {
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);

			Intent myIntent = new Intent(Intent.ACTION_SEND);
				myIntent.setType("image/jpeg");
			myIntent.putExtra(Intent.EXTRA_STREAM, uri);
			myIntent.putExtra(Intent.EXTRA_SUBJECT, activityType + " workout completed");

			startActivity(Intent.createChooser(myIntent, "Share Image"));
		}

	}

	/**
	 * For "/w/run1.gpx" the upload is skipped if "/w/run1.gpx.upload" exists. Otherwise
	 * UploadToServer starts only when isNetworkAvailable passes, and that check shows a toast when
	 * offline.
	 */
	public void uploadFile(String fileName) {
		if (!new File(fileName + ".upload").exists()) {
			if (isNetworkAvailable()) {
				Intent i = new Intent(this, UploadToServer.class);
				i.setData(Uri.fromFile(new File(fileName)));
				startActivityForResult(i, 0);
			}
		}
	}

	/**
	 * Returns null both for an empty file (readLine at end of stream) and on any exception, which
	 * is only printed. Closing the FileInputStream releases the file for the readers wrapped
	 * around it.
	 */
	public String readFirstLine(String filePath) {
		String receiveString = null;

		try {
			FileInputStream fileInputStream = new FileInputStream(new File(filePath));
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			receiveString = bufferedReader.readLine();
			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return receiveString;
	}

	/**
	 * For a segment with points A, B, C: the start is A; step 1 adds A and moves to B, step 2 adds
	 * B and moves to C, and the line after the loop adds C. The line is A-B-C and pointCount rises
	 * by 2, one less than the point count. Each segment gets its own red line and Start marker,
	 * and one Finish marker goes at the last point of the last segment. An invalid file draws
	 * nothing.
	 */
	public void drawTrack(String fileName) {
		Double latitude = 0.0;
		Double longitude = 0.0;
		pointCount = 0;
		GpxParser gpxTrack = new GpxParser(fileName);

		if (gpxTrack.isValid()) {
			GpxParser.TrackSegment[] trackSegments = gpxTrack.getSegments();
			for (int i = 0; i < trackSegments.length; i++) {
				TimedPosition[] timedPositions = trackSegments[i].getPositions();
				latitude = Double.valueOf(timedPositions[0].getLatitude());
				longitude = Double.valueOf(timedPositions[0].getLongitude());
				// The camera jumps to each segment's first point in turn, so it ends at the start
				// of the last segment.
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(latitude, longitude)));
				googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(latitude, longitude)).title("Start"));
				PolylineOptions rectOptions = new PolylineOptions().width(3.0F).color(Color.RED).geodesic(true);
				for (int p = 1; p < timedPositions.length; p++) {
					// the line gets the previous point before moving on to the next one
					Double nextLatitude = Double.valueOf(timedPositions[p].getLatitude());
					Double nextLongitude = Double.valueOf(timedPositions[p].getLongitude());
					rectOptions.add(new com.google.android.gms.maps.model.LatLng(latitude, longitude));
					pointCount++;
					latitude = nextLatitude;
					longitude = nextLongitude;

				}
				// Needed because the loop only ever adds the previous point; without it the final
				// position would be missing from the line.
				rectOptions.add(new com.google.android.gms.maps.model.LatLng(latitude, longitude));
				googleMap.addPolyline(rectOptions);

			}
			// Uses the coordinates left over from the last segment; if there are no segments, they
			// are still the initial 0.0, 0.0.
			googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(latitude, longitude)).title("Finish"));
		}
	}


	/**
	 * Uses the default locale's number format; onCreate sets it to show at least two fraction
	 * digits.
	 */
	NumberFormat _decfmt = NumberFormat.getInstance();
	/**
	 * Fixed two-decimal pattern, e.g. 3.14159 is formatted as "3.14".
	 */
	NumberFormat _decimalFmt = new DecimalFormat("0.00");
	Uri workoutUri;


	/**
	 * Cancelled by mapLoadedCallback once the map has loaded.
	 */
	ProgressDialog loadingDialog;
	/**
	 * Null until MapReadyCallback assigns it; _png, drawTrack and mapLoadedCallback all
	 * dereference it.
	 */
	GoogleMap googleMap;

	/*
	 * Take a shot of the route on the Map
	 */
	GoogleMap.OnMapLoadedCallback mapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
		// The snapshot only arrives later in snapshotCallback; the dialog is cancelled as soon as
		// it has been requested.
		@Override
		public void onMapLoaded() {
			Toast.makeText(AppGlobalVariables.appContext,"Map loaded",Toast.LENGTH_SHORT).show();
			googleMap.snapshot(snapshotCallback);
			loadingDialog.cancel();
		}
	};

	/*
	Grab the snapshot
	 */

	GoogleMap.SnapshotReadyCallback snapshotCallback = new GoogleMap.SnapshotReadyCallback() {
		// Writes the image to the external files folder as nameParts[0] + ".jpeg" at quality 90,
		// then queues workoutPath + ".jpeg" for upload. Write errors are only logged, and the
		// upload is then skipped.
		@Override
		public void onSnapshotReady(Bitmap snapshot) {
			try {
				File file = new File(AppGlobalVariables.externalFilesDir, nameParts[0] + ".jpeg");
				OutputStream out = new FileOutputStream(file);
				snapshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();

				uploadFile(workoutPath + ".jpeg");

			} catch (java.io.FileNotFoundException e) {
				Log.d("ImageCapture", "FileNotFoundException");
				Log.d("ImageCapture", e.getMessage());
			} catch (IOException e) {
				Log.d("ImageCapture", "IOException");
				Log.d("ImageCapture", e.getMessage());
			}
		}
	};

	/**
	 * The checkConnection result only decides whether the toast is shown; the value returned is
	 * the checker's connected field as left by that check.
	 */
	public  boolean isNetworkAvailable() {
		if (!AppGlobalVariables.internetChecker.checkConnection()){
			Toast.makeText(this, "Internet Not Available", Toast.LENGTH_SHORT).show();
		}

		return AppGlobalVariables.internetChecker.connected;
	}

	/**
	 * Turns on the root view's drawing cache and returns the cached bitmap; the cache stays
	 * enabled afterwards.
	 */
	public Bitmap captureScreen() {
		View v = findViewById(android.R.id.content).getRootView();
		v.setDrawingCacheEnabled(true);
		return v.getDrawingCache();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Order matters: the layout must be set before setupDrawer and the view lookups, and the
	 * intent must carry a data URI or getPath fails. workoutData must be read before
	 * selectDrawerItem(99) hands it to the map fragment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupDrawer();
		_decfmt.setMinimumFractionDigits(2);
		workoutUri = getIntent().getData();
			workoutPath = workoutUri.getPath();
			workoutFile = new File(workoutPath);
			workoutDir = new File(workoutFile.getParent());
			baseName = workoutFile.getName();
			// split takes a regular expression, so the dot is escaped to split on literal dots;
			// "run1.abc" gives ["run1", "abc"].
			nameParts = baseName.split("\\.");
			baseName = workoutFile.getParent() + "/" + nameParts[0];
			workoutName = (TextView) findViewById(R.id.workout);
			workoutElevation = (TextView) findViewById(R.id.workoutdate);
			workoutResume = (TextView) findViewById(R.id.workoutresume);
			workoutDistance = (TextView) findViewById(R.id.workoutdistance);
			workoutDuration = (TextView) findViewById(R.id.workoutduration);
			workoutSpeed = (TextView) findViewById(R.id.workoutspeed);

			// Upload GPX to Imax if needed
			uploadFile(workoutPath + ".gpx");
			uploadFile(workoutPath + ".txt");

			workoutData = readFirstLine(workoutPath + ".txt");

			selectDrawerItem(99);
			frameContainer = (FrameLayout) findViewById(R.id.frame);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.list_background_pressed)));


	}


	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}
	
	/**
	 * Lets the toggle adjust its drawer indicator to the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Also stores the title in mainTitle, so onDrawerClosed restores it instead of the original
	 * activity title.
	 */
	@Override
	public void setTitle(CharSequence mTitle) {
		mainTitle = mTitle;
		getSupportActionBar().setTitle(mainTitle);
	}
	
	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		drawerLayout.isDrawerOpen(drawerList);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returning true makes the inflated viewmap menu appear in the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.viewmap, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * The toggle gets the event first, so the home button opens or closes the drawer. The upload,
	 * share and photo items map to _upload, _share and _png and return true; any other item goes
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Let the drawer toggle handle its own clicks first.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		switch (item.getItemId()) {
		case R.id.mymenu_upload:
			_upload(new View(AppGlobalVariables.appContext));
			break;
		case R.id.mymenu_share:
			_share(new View(AppGlobalVariables.appContext));
			break;
		case R.id.mymenu_photo:
			_png(new View(AppGlobalVariables.appContext));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;

	}
}
