/*
 * Shows a menu of actions for one recorded workout opened through the intent's file URI. onCreate
 * turns that URI into basePath, the folder plus the file name before its first dot. Every action
 * then works on sibling files named basePath plus an extension: the .txt summary read by
 * readSummary and rewritten by Edit, the .html route read by Details, and the extension list used
 * by Sync, sharing and Delete. onListItemClick picks the action by comparing the clicked label
 * with fixed strings, so the labels in menuItems and in those comparisons must match.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.endomondo.FileUploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class file_operations extends ListActivity {

	/**
	 * Labels appear in this order in the list, and each one is matched by its exact string in
	 * onListItemClick.
	 */
	private String[] menuItems = { "Open", "Edit", "Details",
			"Sync", "Export files", "View Route", "Save at GoogleDrive", "Delete" };
	private String[] mapTypes = { "Only MAP", "Map with Distance", "Map with Elevation" };

	String filePath;
	Uri fileUri;
	File file;
	Dialog dialog;
	ListView listView;
	Context context;
	TextView workoutTypeText;
	File folder;
	String basePath;
	/**
	 * The file name split on dots; index 0 is the workout name used in messages, as the database
	 * key and in the route URL.
	 */
	private String[] nameParts;

	/**
	 * Sibling files that Delete removes and that both sharing actions attach when they exist.
	 */
	String extensions[] = { ".txt", ".csv", ".gpx", ".html", ".url", ".jpeg" };

	static AppGlobalVariables appGlobals;

	/**
	 * Returns the first line of "<basePath>.txt", the comma-separated summary. Field order, as
	 * labelled in Details: 0 start, 1 type, 2 description, 3 duration, and so on. Returns null if
	 * the file is missing or empty.
	 */
	public String readSummary() {
		String line = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(basePath + ".txt"));
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return line;
		}
		InputStreamReader inputStreamReader = new InputStreamReader(in);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		try {
			line = bufferedReader.readLine();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}

	/**
	 * Starts UploadToServer for fileName unless a marker file named fileName plus ".upload"
	 * exists, for example run1.gpx.upload beside run1.gpx. It reads the cached connected flag
	 * instead of calling checkConnection, so it makes no network request here.
	 */
	public void uploadFile(String fileName) {
		Uri outputFileUri;
		File f = new File(fileName + ".upload");		
		if (!f.exists() && AppGlobalVariables.internetChecker.connected) {
			Intent objIntent = new Intent(file_operations.this, UploadToServer.class);
			outputFileUri = Uri.fromFile(new File(fileName));
			objIntent.setData(outputFileUri);
			startActivityForResult(objIntent, 0);
		}
	}

	/**
	 * Returns the whole .html file as one string with line breaks removed. A missing file gives an
	 * empty string, and an error partway through keeps what was read so far.
	 */
	public String readHtml() {
		String line = "";
		try {
			FileInputStream in = new FileInputStream(new File(basePath + ".html"));
			InputStreamReader inputStreamReader = new InputStreamReader(in);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line1 = bufferedReader.readLine();

			while (line1 != null) {
				line += line1;
				line1 = bufferedReader.readLine();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return line;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appGlobals = AppGlobalVariables.getInstance();
		// context is this activity, used for the dialog and the views built in the click handlers.
		context = this;
		// One Dialog is reused by the type picker, and each pick dismisses it.
		dialog = new Dialog(context);

		// The launching intent must carry a file URI; its path is used as a plain file path.
		fileUri = getIntent().getData();
		filePath = fileUri.getPath();
		file = new File(filePath);

		folder = new File(file.getParent());

		// folder.getName() para o nome da pasta
		// file.getName() para o nome do arquivo
		basePath = file.getName();

		nameParts = basePath.split("\\.");
		// Example: /sdcard/w/run1.gpx gives nameParts run1 and gpx, and basePath /sdcard/w/run1,
		// whichever extension opened this screen; a name such as run.1.gpx gives the base run.
		basePath = file.getParent() + "/" + nameParts[0];
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, menuItems));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		String item = getListAdapter().getItem(position).toString();

		String[] tmpName_arr = filePath.split("\\.");
		// create Uri from file path
		Uri uri = Uri.fromFile(new File(filePath));

		String mimeType;
		mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(
						tmpName_arr[tmpName_arr.length - 1]);

		if (mimeType == null) {
		}

		if (item == "Sync") {
			// checkConnection and the uploads make blocking HTTP requests, so they run on a thread
			// of their own; FileUploader posts its own toasts to the main thread.
			new Thread(new Runnable() {
				public void run() {
			// A fresh check is made here instead of reading the cached connected flag, and its
			// result is not stored.
			if (appGlobals.internetChecker.checkConnection()) {
				Intent objIntent = new Intent(file_operations.this, UploadToServer.class);
				FileUploader mFileUploader = new FileUploader();
				String up_extensions[] = { ".txt", ".jpeg", ".gpx", ".url" };
				// Uploads the .txt, .jpeg, .gpx and .url siblings in that order.
				for (int i = 0; i < up_extensions.length; i++) {
					mFileUploader.uploadFromUri(Uri.fromFile(new File(basePath + up_extensions[i])));
				}
			} else
				runOnUiThread(new Runnable() {
					public void run() {
				Toast.makeText(file_operations.this, "Internet Not Available",Toast.LENGTH_LONG).show();
					}
				});
				}
			}).start();
		}

		if (item == "Open") {
			
			Toast.makeText(AppGlobalVariables.appContext, "Opening "+nameParts[0]+"...", Toast.LENGTH_LONG).show();
			// ViewMap receives basePath, without an extension, as its data URI.
			Uri outputFileUri = Uri.fromFile(new File(basePath));
			Intent objIntent = new Intent(file_operations.this, ViewMap.class);
			objIntent.setData(outputFileUri);
			startActivityForResult(objIntent, 0);

		}

		// Shown from Edit's type field: lists R.array.TriValues in the shared dialog and writes
		// the picked value into workoutTypeText, which Edit creates before attaching this
		// listener.
		View.OnClickListener typeClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				listView = new ListView(context);
				String Values[] = getResources().getStringArray(R.array.TriValues);
				ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_list_item_1, Values);
				listView.setAdapter(typeAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int itemPosition, long itemId) {
						String Item = listView.getItemAtPosition(itemPosition).toString();
						workoutTypeText.setText(Item);
						dialog.dismiss();
					}
				});
				dialog.setContentView(listView);
				dialog.show();

			}
		};

		if (item == "Edit") {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setTitle("Edit Workout");
			alertDialogBuilder.setMessage("Change workout and description");
			// Edit stops with a toast when there is no summary, before any dialog is built.
			final String summary = readSummary();
			if (summary == null) {
				Toast.makeText(this, "No summary for " + nameParts[0], Toast.LENGTH_SHORT).show();
				return;
			}

			// Text tile and color
			final EditText edittext = new EditText(this);
			workoutTypeText = new TextView(this);
			workoutTypeText.setClickable(true);
			workoutTypeText.setOnClickListener(typeClickListener);
			workoutTypeText.setTextSize(20);

			TextView workout = new TextView(context);
			TextView textDescription = new TextView(context);

			workout.setText("Workout : ");
			textDescription.setText("Description : ");

			LinearLayout dialogLayout = new LinearLayout(context);
			LinearLayout workoutType = new LinearLayout(context);
			LinearLayout descriptionRow = new LinearLayout(context);

			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			workoutType.setOrientation(LinearLayout.HORIZONTAL);
			descriptionRow.setOrientation(LinearLayout.HORIZONTAL);
			dialogLayout.setPadding(30, 30, 30, 30);

			// Field 2 prefills the description and field 1 the type, so start,Run,Easy fills in
			// Easy and Run. The summary needs at least three fields once trailing empty ones are
			// dropped, or this indexing throws.
			edittext.setText(summary.split(",")[2]);
			workoutTypeText.setText(summary.split(",")[1]);

			workoutType.addView(workout);
			workoutType.addView(workoutTypeText);
			descriptionRow.addView(textDescription);
			descriptionRow.addView(edittext);
			dialogLayout.addView(workoutType);
			dialogLayout.addView(descriptionRow);

			alertDialogBuilder.setView(dialogLayout);

			// Positive button
			alertDialogBuilder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The type is read back from workoutTypeText, so a value picked in the
							// type list is what gets saved.
							String newType = workoutTypeText.getText().toString();
							String newDescription = edittext.getText().toString();
							// commas separate the summary fields, so they are replaced in the user input
							newType = newType.replace(",",".");
							newDescription = newDescription.replace(",", ".");
							// The -1 limit keeps trailing empty fields, so a,b,c,, is rewritten
							// with five fields instead of three and the summary keeps its field
							// count.
							String[] summaryFields = summary.split(",", -1);
							summaryFields[1] = newType;
							summaryFields[2] = newDescription;
							String storeStr = summaryFields[0];
							for (int i = 1; i < summaryFields.length; i++) {
								storeStr += "," + summaryFields[i];
							}
							// Only this line is written, so anything after the first line of the
							// summary file is not kept.
							storeStr += "\n";
							FileOutputStream out;
							try {
								// Written back to "<basePath>.txt", the summary readSummary reads,
								// replacing its contents.
								out = new FileOutputStream(
										new File(basePath + ".txt"));
								out.write(storeStr.getBytes());
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			alertDialogBuilder.show();
		}

		if (item == "View Route") {
			// Asks for the .gpx to be uploaded, then opens the browser on a server page whose URL
			// is built from appGlobals.username and the workout name.
			uploadFile(basePath + ".gpx");
			String viewurl = "http://apps.workoutsite.example/showgpx.php?file=workouts/"+appGlobals.username+"/" +nameParts[0]+".gpx";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(viewurl)));
		}

		if (item == "Sync Runtastic") {
			String summary = readSummary();
			String session_type = "1";

			if (summary.split(",")[1].equals("Ride"))
				session_type = "3";
			if (summary.split(",")[1].equals("Swim"))
				session_type = "18";
			if (summary.split(",")[1].equals("Walk"))
				session_type = "19";
			if (summary.split(",")[1].equals("Workout"))
				session_type = "5";

			String sessionId = appGlobals.runtasticClient.uploadSession( this,
					new File(nameParts[0] + ".gpx"),  session_type);
			if (sessionId != null)
				appGlobals.runtasticClient
						.updateSportType(this, sessionId, session_type);
		}

		if (item == "Delete") {

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			// Setting Dialog Message
			alertDialog.setMessage("Workout " + nameParts[0]);

			// Setting Dialog Title
			alertDialog.setTitle("Confirm Delete ?");

			// Setting Icon to Dialog
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			// Setting OK Button
			alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The database entry goes first, then each existing sibling file. A file that
					// cannot be deleted stays without a message, and the activity closes because
					// its workout is gone.
					appGlobals.database.deleteWorkout(nameParts[0]);
					for (String extension : extensions) {
						File file = new File(basePath + extension);
						if (file.exists()) {
							if (file.delete()) {
								Toast.makeText(getBaseContext(),
										nameParts[0] + extension + " deleted",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					finish();
				}
			});

			alertDialog.setButton2("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alertDialog.show();
		}

		// Attaches every existing sibling from extensions, with a text body of upload hints;
		// setPackage below limits the chooser to the one app with that package name.
		if (item == "Save at GoogleDrive") {

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

			ArrayList<Uri> uris = new ArrayList<Uri>();
			String emailBody = "Select http://apps.workoutsite.example/view_gpx.html to view route details\n\n";
			emailBody += "Upload your GPX file to strava using http://www.strava.com/upload/select\n";
			emailBody += "Upload your GPX file to MapMyRun using http://www.mapmyrun.com/device\n\n";
			emailBody += "You can also upload gpx and csv files at:\n";
			emailBody += "http://maplorer.com/view_gpx.html\nhttp://www.gpsvisualizer.com\nhttp://veloroutes.com/upload\nhttp://geo.gpxupload.example/upload.cgi\nhttp://mapsengine.google.com";
	
				for (String extension : extensions) {
					File file = new File(basePath + extension);
					
					 if(file.exists()) uris.add(Uri.fromFile(file));

				}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); 
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,"iMaxInterval Trainer Files");
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
			emailIntent.setType("application/*");
			emailIntent.setPackage("com.google.android.apps.docs");
			startActivity(Intent.createChooser(emailIntent, "Save to Google Drive"));

		}
		
		
		if (item == "Export files") {

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

			ArrayList<Uri> uris = new ArrayList<Uri>();
			String emailBody = "Select http://apps.workoutsite.example/view_gpx.html to view route details\n\n";
			emailBody += "You can also upload gpx and csv files at:\n";
			emailBody += "http://maplorer.com/view_gpx.html\nhttp://www.gpsvisualizer.com\nhttp://veloroutes.com/upload\nhttp://geo.gpxupload.example/upload.cgi\nhttp://www.google.com/mymaps";
	
				for (String extension : extensions) {
					File file = new File(basePath + extension);
					
					 if(file.exists()) uris.add(Uri.fromFile(file));

				}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); 
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,"iMaxInterval Trainer Files");
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
			emailIntent.setType("application/*");
			startActivity(Intent.createChooser(emailIntent, "Send files using"));

		}


		

		// Builds an HTML page with one table row per summary field, labelled by index, followed by
		// the raw .html route, and opens it with ConnectionHelper.openAuthPage.
		if (item == "Details") {

			String summary = readSummary();
			// Details also stops with a toast when the summary is missing.
			if (summary == null) {
				Toast.makeText(this, "No summary for " + nameParts[0], Toast.LENGTH_SHORT).show();
				return;
			}
			String route = readHtml();

			// Split without a limit drops trailing empty fields, so those fields get no rows.
			String[] line_arr = summary.split(",");

			Log.d("line split lenght ",String.valueOf(line_arr.length));
			String tableRows = "";
			String strRowName = "";
			
			// strRowName keeps its last value, so any field past index 11 is labelled Elevation
			// again.
			for (int i = 0; i < line_arr.length; i++) {
				switch (i) {
				case 0:
					strRowName = "Start";
					break;
				case 1:
					strRowName = "Type";
					break;
				case 2:
					strRowName = "Description";
					break;
				case 3:
					strRowName = "Duration";
					break;
				case 4:
					strRowName = "Timestamp Start";
					break;
				case 5:
					strRowName = "Timestamp End";
					break;
				case 6:
					strRowName = "Lat Start";
					break;
				case 7:
					strRowName = "Long Start";
					break;
				case 8:
					strRowName = "Lat End";
					break;
				case 9:
					strRowName = "Long End";
					break;
				case 10:
					strRowName = "Distance";
					break;
				case 11:
					strRowName = "Elevation";
					break;
				}
				// Values are HTML-escaped, so a description a<b shows as a&lt;b in its cell, while
				// the route HTML is inserted as is.
				tableRows = tableRows
						+ "<tr><td valign=\"top\" nowrap=\"nowrap\">"
						+ strRowName
						+ "</td>"
						+ "<td valign=\"top\" nowrap=\"nowrap\">"
						+ TextUtils.htmlEncode(line_arr[i]) + "</td></tr>";
				Log.d("line split ",String.valueOf(i)+" , "+line_arr[i]);
			}
			String summaryTable = "<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\">"
					+ "<tbody>" + tableRows + "</tbody></table>";

			String html = "<html><body style=\"color:black;font-family:Helvetica;font-size:12px;\"'background-color:transparent'>"
					+ "<p align=\"justify\">"
					+ summaryTable
					+ "</p>"
					+ "<p align=\"justify\">" + route + "</p></body></html>";
			
			ConnectionHelper mConnectionHelper = new ConnectionHelper(); 
			mConnectionHelper.openAuthPage(this,"Details", html,"details");
			
		}
	}
}
