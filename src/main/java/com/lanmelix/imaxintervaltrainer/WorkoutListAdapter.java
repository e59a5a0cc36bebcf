package com.lanmelix.imaxintervaltrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class WorkoutListAdapter extends ArrayAdapter {

	// Context used to inflate views and look up resources
	private Context context;
	// Current list layout
	private int layoutResource;
	// List of objects to load into listview
	private List<FileEntry> items;

	/**
	 * items must hold FileEntry objects; getEntry casts by position into this list.
	 */
	public WorkoutListAdapter(Context context, int layoutResource, List items) {
		// Call ArrayAdapter constructor
		super(context, layoutResource, items);
		// Store context object
		this.context = context;
		// Store layout resourse
		this.layoutResource = layoutResource;
		// Store items list
		this.items = items;
	}

	public FileEntry getEntry(int position) {
		return this.items.get(position);
	}

	@Override
	public Object getItem(int id) {
		return getEntry(id);
	}

	/**
	 * Return rendered view item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Initialize and manage view layout inflation

		// Create list item if it doesn't exist
		if (convertView == null) {
			// Get default layout inflater
			LayoutInflater layoutInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflate list layout
			convertView = layoutInflater.inflate(this.layoutResource, null);
		}

		// Get the current list item
		FileEntry item = this.items.get(position);

		// A null entry leaves the recycled row showing whatever it held before.
		if (item != null) {
			// Get view controls
			TextView title = (TextView) convertView
					.findViewById(R.id.TextView01);
			TextView subtitle = (TextView) convertView
					.findViewById(R.id.TextView02);
			TextView txtView = (TextView) convertView
					.findViewById(R.id.TextViewDate);
			ImageView imageIcon = (ImageView) convertView
					.findViewById(R.id.fd_Icon1);

			String icon = "drawable/" + item.getIconName();

			// getIdentifier returns 0 when no resource exists with this name.
			int imageResource = context.getResources().getIdentifier(icon, null,
					context.getPackageName());
			// Falls back to the "files" drawable when no drawable matches the entry's icon name.
			if (imageResource == 0) {
				imageResource = context.getResources().getIdentifier(
						"drawable/files", null, context.getPackageName());
			} else {
				imageResource = context.getResources().getIdentifier(icon,
						null, context.getPackageName());
			}

			imageIcon.setImageDrawable(context.getResources().getDrawable(
					imageResource));

			// Check to see if each individual textview is null. If not,
			// assign some text!
			if (title != null) {
				title.setText(item.getTitle());
			}

			if (subtitle != null) {
				subtitle.setText(item.getSubtitle());
			}

			if (txtView != null) {
				txtView.setText(item.getDate());
			}
		}

		return convertView;
	}
}
