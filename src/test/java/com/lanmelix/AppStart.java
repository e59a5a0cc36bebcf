package com.lanmelix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lanmelix.imaxintervaltrainer.R;
import com.lanmelix.slidingmenu.MainActivity;
import com.lanmelix.slidingmenu.model.NavItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

/**
 * The app's start (README): with the stand-ins running, the launcher intent opens MainActivity
 * under Robolectric, and this prints what the first screen shows. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

	@Test
	public void start() throws Exception {
		android.content.Context context = StandInSupport.online();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + activity.getClass().getName());
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ListView drawer = activity.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			NavItem item = (NavItem) drawer.getAdapter().getItem(i);
			System.out.println("Drawer " + i + ": " + item.getTitle()
					+ (item.isCounterVisible() ? " (" + item.getCounterText() + ")" : ""));
		}
		printButtons(activity.findViewById(R.id.frame_container));
	}

	private static void printButtons(View view) {
		if (view instanceof Button)
			System.out.println("Button: " + ((Button) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printButtons(((ViewGroup) view).getChildAt(i));
	}
}
