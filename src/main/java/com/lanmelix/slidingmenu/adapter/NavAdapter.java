package com.lanmelix.slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmelix.imaxintervaltrainer.R;
import com.lanmelix.slidingmenu.model.NavItem;

import java.util.ArrayList;

/**
 * Feeds NavItem rows to a list view. The list passed in is kept as given, not copied.
 */
public class NavAdapter extends BaseAdapter {
 
    private Context context;
    private ArrayList<NavItem> items;
 
    // constructor
    public NavAdapter(Context context, ArrayList<NavItem> items){
        this.context = context;
        this.items = items;
    }
 
    @Override
    public int getCount() {
        return items.size();
    }
 
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if items are reordered.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // is this the first time this item is being displayed?
        // if so, inflate the view for it
        if(convertView == null) {
            // Inflates only when no recycled view is offered. A reused view is set again below for
            // its new item.
            convertView = ((LayoutInflater)context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.drawer_list_item, null);
        }
 
        ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
        TextView title = (TextView)convertView.findViewById(R.id.title);
        TextView counter = (TextView)convertView.findViewById(R.id.counter);
 
        icon.setImageResource(items.get(position).getIconRes());
        title.setText(items.get(position).getTitle());
 
        // Counter text is set and shown only for items flagged visible; for other items the counter
        // view is hidden.
        if(items.get(position).isCounterVisible()) {
            counter.setText(items.get(position).getCounterText());
            counter.setVisibility(View.VISIBLE);
        }
        else {
            counter.setVisibility(View.GONE);
        }
 
        return convertView;
    }
 
}
