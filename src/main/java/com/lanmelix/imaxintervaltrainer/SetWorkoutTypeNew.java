/*
 * Lists the TriValues string array and lets the user pick one entry. A tap toasts the choice,
 * copies it into the shared exercise and exerciseType fields, stores it under prefExercise and
 * closes the list, so the caller's onActivityResult can read it back.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class SetWorkoutTypeNew extends ListActivity {

	
	private String[] workoutTypes;
	/**
	 * Static, yet reassigned on every onCreate from the same getInstance call.
	 */
	static AppGlobalVariables appGlobals;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appGlobals = AppGlobalVariables.getInstance();
		
		workoutTypes = getResources().getStringArray(R.array.TriValues);
		setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, workoutTypes));
	}
	
	@Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    String selectedWorkoutType = getListAdapter().getItem(position).toString();
	    Toast.makeText(this, selectedWorkoutType, Toast.LENGTH_SHORT).show();
	    
	    appGlobals.exercise = selectedWorkoutType;
	    appGlobals.exerciseType = selectedWorkoutType;
	    
	    //Store new workout type in prefs
	    SharedPreferences.Editor prefEditor;
	    // Default preferences resolve to one file for any context of the app, so this matches what
	    // SetHiit and ShowWorkout read.
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appGlobals.appContext);
	    
	    prefEditor = sharedPrefs.edit();
	    prefEditor.putString("prefExercise", selectedWorkoutType);  
	    // commit writes synchronously, so the value is stored before finish returns control to the
	    // caller.
	    prefEditor.commit();
	    
	    finish();
	}
	  

}
