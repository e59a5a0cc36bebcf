/*
 * Reads a raw resource as text and passes it as HTML, with the shared application context, to
 * ConnectionHelper.openAuthPage for display.
 */
package com.lanmelix.imaxintervaltrainer;

public class WorkoutHtmlViewer{

    static AppGlobalVariables appGlobals;
    static
    {
    	appGlobals  = AppGlobalVariables.getInstance();
    }	

	public static void showWorkout(int resourceID) {
		ConnectionHelper mConnectionHelper = new ConnectionHelper(); 
		String html = AppUtils.readRawResource(AppGlobalVariables.appContext, resourceID);
		mConnectionHelper.openAuthPage(AppGlobalVariables.appContext,"iMax", html,"ShowHtml");
	}
	
}
