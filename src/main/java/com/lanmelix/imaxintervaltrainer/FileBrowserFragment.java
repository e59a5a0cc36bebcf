package com.lanmelix.imaxintervaltrainer;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The drawer's workouts page: the saved workouts (.gpx files in the folder WorkoutStore saves to)
 * listed as FileBrowser lists them; a tap opens file_operations on the workout. The list is read
 * again on each resume, so a workout deleted there is gone when the page shows again.
 */
public class FileBrowserFragment extends ListFragment {

	private WorkoutListAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();
		populateList();
	}

	private void populateList() {
		List<FileEntry> workouts = new ArrayList<FileEntry>();
		File[] files = AppGlobalVariables.externalFilesDir.listFiles();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss ");
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".gpx")) {
					workouts.add(new FileEntry(file.getName(), file.length() + " Byte",
							dateFormat.format(new Date(file.lastModified())), file.getAbsolutePath(), "files"));
				}
			}
		}
		Collections.sort(workouts);
		adapter = new WorkoutListAdapter(getActivity(), R.layout.file_view, workouts);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(getActivity(), file_operations.class);
		intent.setData(Uri.fromFile(new File(adapter.getEntry(position).getPath())));
		startActivity(intent);
	}
}
