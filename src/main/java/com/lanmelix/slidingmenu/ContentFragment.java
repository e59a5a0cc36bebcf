/*
 * Inflates a layout picked at runtime and fills it according to which of three known layouts it
 * is. These are an HTML text page read from a raw resource, a user page built from static fields
 * of AppGlobalVariables plus workout counts from its database and preferences, and a workout page
 * whose text views are only looked up. An optional activity is launched during the same view
 * creation. Any other layout is inflated and returned without further setup.
 */
package com.lanmelix.slidingmenu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmelix.imaxintervaltrainer.AppGlobalVariables;
import com.lanmelix.imaxintervaltrainer.AppUtils;
import com.lanmelix.imaxintervaltrainer.R;

/**
 * Shows one layout chosen by layoutId. setLayoutId, setRawResource and setTargetActivity only take
 * effect if called before the view is created.
 */
public class ContentFragment extends Fragment {
	/**
	 * The workout fields are assigned only when the viewmap layout is inflated, and blankText only
	 * for fragment_blank; for other layouts they stay null.
	 */
	TextView blankText, workoutName, workoutDate, workoutResume, workoutDistance, workoutDuration, workoutSpeed;
	int rawResourceId;
	View rootView;
	
	public Class targetActivity = null;
	/**
	 * Default when setLayoutId is never called; it matches none of the three branches below, so it
	 * is inflated and returned untouched.
	 */
	public int layoutId = R.layout.trainer_main;
	Boolean enabled=false;
	/**
	 * Captured once at construction; its database and preferences are used only by the user
	 * layout.
	 */
	AppGlobalVariables globals=AppGlobalVariables.getInstance();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(layoutId, container, false);
				
		// This runs on every view creation, so the Intent for targetActivity is built and passed
		// to startActivity again each time the view is recreated.
		if (targetActivity!=null)
		{
			// getActivity supplies the context, so this needs the fragment to be attached when the
			// view is created.
			Intent i=new Intent(getActivity().getBaseContext(),targetActivity);
			startActivity(i);
		}
	
		if(layoutId==R.layout.fragment_blank){
			blankText=(TextView) rootView.findViewById(R.id.blank);
			// rawResourceId is passed straight to readRawResource; if setRawResource was never called,
			// it is 0.
			String htmlString=AppUtils.readRawResource(AppGlobalVariables.appContext,rawResourceId);
			// FROM_HTML_MODE_LEGACY gives on API 24 and later the same parsing as the
			// single-argument fromHtml, which is deprecated from N on.
			if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.N)
				blankText.setText(Html.fromHtml(htmlString,Html.FROM_HTML_MODE_LEGACY));
			else
				blankText.setText(Html.fromHtml(htmlString));
		}
		if(layoutId==R.layout.fragment_user){
			TextView username=(TextView) rootView.findViewById(R.id.username);
			TextView logmsg=(TextView) rootView.findViewById(R.id.number);
            TextView country=(TextView) rootView.findViewById(R.id.country);
            TextView tz=(TextView) rootView.findViewById(R.id.tz);
			TextView infotext1=(TextView) rootView.findViewById(R.id.imei);
			TextView infotext2=(TextView) rootView.findViewById(R.id.serial);
			// The statistics use a WebView rather than a TextView so the paragraph markup built
			// below is rendered as HTML.
			WebView infotext3=(WebView) rootView.findViewById(R.id.statistics);
			
			username.setText("Username:"+AppGlobalVariables.username );
            logmsg.setText("Phone:"+AppGlobalVariables.phoneNumber);
            country.setText("Country:"+AppGlobalVariables.countryCode);
            tz.setText("Timezone:"+AppGlobalVariables.timeZoneId);
			infotext1.setText("IMEI:"+AppGlobalVariables.deviceId );
			infotext2.setText("Serial:"+AppGlobalVariables.simSerial );

			//Statistics
            int numRuns=globals.database.countByType("Run");
            int numRides=globals.database.countByType("Ride");
            int numSwims=globals.database.countByType("Swim");
            // Points show as empty text if AllPoints was never saved; each count becomes one
            // paragraph, so 3 runs give <p>Total Run workouts:3</p>.
            String statistics="<p>Points:"+globals.preferences.getString("AllPoints","")+"</p>";
            statistics+="<p>Total Run workouts:"+String.valueOf(numRuns)+"</p>";
            statistics+="<p>Total Ride workouts:"+String.valueOf(numRides)+"</p>";
            statistics+="<p>Total Swim workouts:"+String.valueOf(numSwims)+"</p>";
            infotext3.setBackgroundColor(Color.DKGRAY);
			// With a null base URL and history URL, the string is loaded directly as UTF-8 HTML.
			infotext3.loadDataWithBaseURL(null,statistics,"text/html","utf-8",null);

			
		}
		if (layoutId==R.layout.viewmap)
		{
			// These views are only bound here; nothing in this method sets their text.
			workoutName= (TextView) rootView.findViewById(R.id.workout);
			workoutDate= (TextView) rootView.findViewById(R.id.workoutdate);
			workoutResume= (TextView) rootView.findViewById(R.id.workoutresume);
			workoutDistance= (TextView) rootView.findViewById(R.id.workoutdistance);
			workoutDuration= (TextView) rootView.findViewById(R.id.workoutduration);
			workoutSpeed= (TextView) rootView.findViewById(R.id.workoutspeed);

		}
		
		
		
		return rootView;
	}

	public void setTargetActivity(Class act)
	{
		targetActivity=act;
	}
	public void setLayoutId(int id)
	{
		layoutId=id;
	}
	/**
	 * ix is read only when layoutId is fragment_blank, and it must name a raw resource whose text
	 * is HTML.
	 */
	public void setRawResource(int ix)
	{
		rawResourceId=ix;
	}
	

	
}
