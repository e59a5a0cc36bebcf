/*
 * Lets the user pick a .gpx file from device storage and returns it to the calling activity. The
 * browser starts in this app's folder on external storage, and populateList rebuilds the list for
 * currentDir on each visit. A tap on a directory opens it. A tap on a file sends its file URI back
 * with RESULT_OK and closes the screen. A long press on a directory only changes currentDir, and
 * the list is rebuilt on the next onActivityResult.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowser extends ListActivity {

	private File currentDir;
	private WorkoutListAdapter adapter;
	String storagePath;

	/**
	 * Directories come first, then .gpx files, with each group sorted using FileEntry's ordering.
	 */
	private void populateList(File dir) 
	{
		File[] dirs = dir.listFiles();
		this.setTitle("Select file");

		List<FileEntry> dirsList = new ArrayList<FileEntry>();
		List<FileEntry> gpxFiles = new ArrayList<FileEntry>();

		String s_date;
		FileEntry fe;
		Date date;

		try
		{
			for (File file: dirs) 
			{
				// The date is shown on two lines, with the \n in the pattern separating date from
				// time.
				date=new Date(file.lastModified());

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss ");

				s_date = dateFormat.format(date);

				String img;

				// The image name also marks the entry type, and the click handlers compare it to
				// tell directories from files.
				if(file.isDirectory())
				{
					img = "directory_icon";

					// get number of files
					File[] files = file.listFiles();

					int count = 0;

					if (files != null)
						count = files.length;

					String itemCount = String.valueOf(count);

					if (count == 1) itemCount = itemCount + " item";

					else itemCount = itemCount + " items";

					fe = new FileEntry(file.getName(), itemCount, s_date, file.getAbsolutePath(), img);
					dirsList.add(fe);
				}
				else
				{
					img = "files";

					// get extension

					String filename = file.getName();
					String[] fn_array = filename.split("\\.");
					// The last dot-separated part is the extension, so "run.gpx" splits to
					// ["run","gpx"] and gives "gpx". A name with no dot gives the whole name.
					String type = fn_array[fn_array.length - 1];

					Log.d("type", type);

					// The match is case-sensitive, so "RUN.GPX" is not listed.
					if (type.equals("gpx"))
					{
						fe = new FileEntry(file.getName(), file.length() + " Byte" , s_date, file.getAbsolutePath(),img);
						gpxFiles.add(fe);
					}

				}
			}
		}

		catch (Exception e){}

		Collections.sort(dirsList);
		Collections.sort(gpxFiles);

		dirsList.addAll(gpxFiles);

		// The parent entry is inserted at index 0 after sorting, so it stays at the top. It is
		// left out at the filesystem root.
		if (!currentDir.toString().equalsIgnoreCase("/")) dirsList.add(0, new FileEntry("..", "Parent Directory","", dir.getParent(), "directory_up"));

		this.adapter = new WorkoutListAdapter(this, R.layout.file_view, dirsList);
		this.setListAdapter(this.adapter);

		// Long press on a file returns it; on a directory only selects it as current
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id)
			{
				FileEntry o = adapter.getEntry(pos);				
				if (o.getImage().equalsIgnoreCase("directory_icon") || o.getImage().equalsIgnoreCase("directory_up")) {
					currentDir = new File(o.getPath());
				}
				else 
				{
					File clickedFile = new File(o.getPath());
					returnSelectedFile(clickedFile);
				}
				return true;
			}
		});
	}

private void returnSelectedFile(File file) {

	Uri uri = Uri.fromFile(file);

	Intent intentAction = new Intent();
	intentAction.setData(uri);

	setResult(RESULT_OK, intentAction);
	finish();
}

private void returnClickedFile(File file) {

	Uri uri = Uri.fromFile(file);

	Intent intentAction = new Intent();
	intentAction.setData(uri);

	setResult(RESULT_OK, intentAction);
	finish();
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) 
{
	// Rebuilds the list for currentDir, which picks up a directory chosen by long press.
	populateList(currentDir);
}

@Override
public void onBackPressed() 
{
	// Closes without going up a directory. No result is set, so the caller receives
	// RESULT_CANCELED.
	finish();
}

@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);

	storagePath = Environment.getExternalStorageDirectory().getPath();
	currentDir = new File(storagePath + "/Android/data/com.lanmelix.imaxintervaltrainer/files");
	populateList(currentDir);

}

@Override
protected void onListItemClick(ListView l, View v, int position, long id) 
{
	super.onListItemClick(l, v, position, id);
	FileEntry o = adapter.getEntry(position);

	if (o.getImage().equalsIgnoreCase("directory_icon") || o.getImage().equalsIgnoreCase("directory_up")) 
	{
		currentDir = new File(o.getPath());
		populateList(currentDir);
	}
	else 
	{
		File clickedFile = new File(o.getPath());
		returnClickedFile(clickedFile);
	}
}
}
