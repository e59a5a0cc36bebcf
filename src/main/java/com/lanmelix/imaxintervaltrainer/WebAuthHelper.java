/*
 * Shows sign-in pages in a WebView dialog, catches the token server's callback URLs, downloads
 * tokens off the main thread and saves them in shared preferences. The connect and fetch methods
 * each start an AuthTokenTask, whose onPostExecute picks what to do by substrings of the last URL
 * it fetched and writes into the AppGlobalVariables instance held in globals. The wv field is
 * shared state: showWebDialog fills it with the dialog's WebView, and the "strava" branch of
 * handleToken later writes a result page into it. That branch therefore needs showWebDialog to
 * have run first. returnUrl likewise links openAuthPage to the navigation handler.
 */
package com.lanmelix.imaxintervaltrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAuthHelper {
	/**
	 * WebView of the latest showWebDialog call; it stays null until that method runs, and the
	 * "strava" branch of handleToken draws its result page here.
	 */
	WebView wv ;
    /**
     * Page the navigation handler returns to after the mapmyfitness home redirect; only
     * openAuthPage writes it, so it is null or the URL from the latest openAuthPage call.
     */
    private String returnUrl;
    /**
     * Shared app state read and written here: connection checker, username, the service tokens and
     * the preferences editor used by the "strava" branch.
     */
    private AppGlobalVariables globals = AppGlobalVariables.getInstance();

    /**
     * Requests the "runkeeper" token for globals.username when a connection exists; the dialog's
     * Close button calls this for the "connect_runkeeper" action.
     */
    public void connectRunkeeper(Context mycontext){
        if(globals.internetChecker.checkConnection()) {

            AuthTokenTask getLoginPage = new AuthTokenTask();
            getLoginPage.execute( "https://tokenserver.example/apps/runkeeper/" + globals.username + ".auth");
        }

    }


    /**
     * Downloads a caught callback URL; the "mapmyrun" in it routes the reply to JSON parsing in
     * handleToken.
     */
    public void fetchMapMyRunToken(Context mycontext, String token_url){
        if(globals.internetChecker.checkConnection()) {
            AuthTokenTask getLoginPage = new AuthTokenTask();
            getLoginPage.execute(token_url);
        }
    }
    
    /**
     * Shows the dialog with all cookies cleared, then records url as returnUrl; navigation
     * callbacks run on the main thread after this call returns, so they see the new value.
     */
    public void openAuthPage(final Context mycontext, final String title, final String url, final String action) {
        showWebDialog(mycontext, title, url, action, false);
        this.returnUrl = url;
    }

    /**
     * Same as the four-argument form, but the caller decides whether existing cookies survive.
     */
    public void openAuthPage(final Context mycontext, final String title, final String url, final String action, final boolean preserve_cookies) {
        showWebDialog(mycontext, title, url, action, preserve_cookies);
        this.returnUrl = url;
    }

    /**
     * The ".dat" URL contains "garmin", so handleToken stores the reply as the user value rather
     * than checking a token length.
     */
    public void connectGarmin(Context mycontext){
        if(globals.internetChecker.checkConnection()) {

            AuthTokenTask getLoginPage = new AuthTokenTask();
            getLoginPage.execute("https://tokenserver.example/apps/garmin/" + globals.username + ".dat");
        }

    }

    /**
     * Unlike the other fetch methods this skips the connection check; without a network the
     * download throws, the body is empty and handleToken shows the "Bad Token" toast.
     */
    public void fetchStravaToken(Context mycontext, String token_url){

            AuthTokenTask getLoginPage = new AuthTokenTask();
            getLoginPage.execute(token_url);

    }

    /**
     * Builds the dialog, stores its WebView in wv for later use by handleToken, and wires a
     * navigation handler that routes URLs by action and by known prefixes.
     */
    public void showWebDialog(final Context context, final String title, final String url, final String action, final boolean preserve_cookies) {
    	        final CookieManager myManager = CookieManager.getInstance();
    	        CookieSyncManager.createInstance(context);

               // Unless preserve_cookies is set, every stored cookie is wiped so the sign-in page
               // starts without an old session.
               if (!preserve_cookies) myManager.removeAllCookie();

    	        String cookie = myManager.getCookie(url);

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	        alert.setTitle(title);
    	        // Reporting itself as a text editor lets the soft keyboard open for form fields
    	        // inside the dialog.
    	        wv = new WebView(context)
                {
                    @Override
                    public boolean onCheckIsTextEditor()
                    {
                        return true;
                    }
                };
                alert.setView(wv);

                // A value not starting with "http" is passed to the WebView as page data instead
                // of being fetched as an address.
                if(url.startsWith("http")) {
                    wv.loadUrl(url);
                } else {
                    wv.loadDataWithBaseURL(null,url, "text/html", "base64", null);

                }
                Log.d("url",url);
                // Taking focus on each press and release lets page text fields receive typed
                // input; returning false leaves the touch to the WebView.
                wv.setOnTouchListener(new View.OnTouchListener() {
                  @Override
                  public boolean onTouch(View v, MotionEvent event) {
                      switch (event.getAction()) {
                          case MotionEvent.ACTION_DOWN:
                          case MotionEvent.ACTION_UP:
                              if (!v.hasFocus()) {
                                  v.requestFocus();
                              }
                              break;
                      }
                      return false;
                  }
              });
                wv.requestFocus(View.FOCUS_DOWN);
                wv.setFocusable(true);
                wv.setFocusableInTouchMode(true);
                // Only the "ShowHtml" action starts the page zoomed out to a 5 percent scale.
                if (action.equals("ShowHtml")) wv.setInitialScale(5);
                wv.getSettings().setUserAgentString("User-Agent: Mozilla/5.0 (Windows NT 6.1; rv:42.0) Gecko/20100101 Firefox/42.0");
                wv.getSettings().setUseWideViewPort(true);
                wv.getSettings().setBuiltInZoomControls(true);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setLoadsImagesAutomatically(true);
    	        wv.setWebViewClient(new WebViewClient() {
    	            @Override
    	            public void onPageFinished(WebView view, String url) {
    	                String myCookie = myManager.getCookie(url);
    	            }

    	            @Override
    	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	            	Log.d("URL", url);

    	            	if (url != null && url.startsWith("https://www.mapmyfitness.com/auth/social/facebook"))
    	            	{
    	            		myManager.acceptCookie();
    	            	}

                       // This is a separate if, so after the URL is handed to another app it still
                       // goes through the chain below, where an ordinary link is also loaded in
                       // the dialog.
                       if (action.equals("garmin_upload")) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                       }
                        // The callback page itself is never loaded. A trailing "#_=_" is cut
                        // first, e.g. "?code=x#_=_" ends as "?code=x", and the dialog shows
                        // whatever result page handleToken later writes into wv.
                        if (url.startsWith("https://www.tokenserver.example/apps/token_strava.php")) {

                            if(url.contains("#_=_")) url = url.substring(0,url.indexOf("#_=_"));

                            fetchStravaToken(context, url);

                        }else if (url.startsWith("https://www.tokenserver.example/apps/token_mapmyrun.php")) {

                            // The reply is parsed as JSON in the background task, and the dialog
                            // shows a closing notice instead of the callback page.
                            fetchMapMyRunToken(context, url);

                            wv.loadDataWithBaseURL(null,"<h3>Connecting iMax with MapMyRun...</h3><p>Please close this window</p>", "text/html", "base64", null);


                        }else if(url.startsWith("http://www.mapmyfitness.com/my_home/#_=_")){

    	            		// Cookies from the mapmyfitness home page are copied onto returnUrl,
    	            		// and returnUrl is reloaded so the user returns, signed in, to the
    	            		// page the dialog opened on.
    	            		String myCookie = myManager.getCookie(url);
    	            		myManager.setCookie(returnUrl, myCookie);
                            view.loadUrl(returnUrl);

    	            	}else{
                            // Any other URL loads inside the same WebView rather than in an
                            // external browser.
                            view.loadUrl(url);


                        }

    	                return true;
    	            }
    	           
    	        });

                // Only "connect_runkeeper" and "connect_garmin" fetch a token on Close; the
                // "strava" token comes through the caught callback URL instead.
                alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (action.equals("connect_runkeeper")) connectRunkeeper(context);
                        if (action.equals("connect_garmin")) connectGarmin(context);
                        dialog.dismiss();
                    }
                });

                // Other keys return false and are handled by the dialog as usual.
                alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                            KeyEvent event) {
                            // Prevent dialog close on back press button
                            return(keyCode == KeyEvent.KEYCODE_BACK);
                        
                    }
                });
                alert.show();
            

    }

    /**
     * Downloads its URL arguments on a background thread and hands the joined text to handleToken
     * on the main thread; a new instance is needed per request because an AsyncTask runs only
     * once.
     */
    private class AuthTokenTask extends AsyncTask {

        /**
         * Remembers which URL was fetched so handleToken can pick the matching service; with
         * several URLs only the last one counts.
         */
        String lastRequestUrl = "";

        @Override
        protected String doInBackground(Object[] Urls){

            // Copies the Object array into a String array; a non-String argument makes the copy
            // throw ArrayStoreException.
            return downloadPage(java.util.Arrays.copyOf(Urls, Urls.length, String[].class));
        }


        protected void onPostExecute(Object result){

            // Runs on the main thread, so handleToken may show toasts and draw into wv.
            handleToken((String) result);


        }


        /**
         * Joins the lines of each response without separators and appends the bodies of several
         * URLs; any exception resets the whole result to "", including pages read earlier.
         */
        protected String downloadPage(String...pages) {

            String result = "";

            for (String url : pages) {

                lastRequestUrl = url;

                HttpClient client = new DefaultHttpClient();

                HttpGet getRequest = new HttpGet(url);
                getRequest.addHeader("User-Agent","User-Agent: Mozilla/5.0 (Windows NT 6.1; rv:42.0) Gecko/20100101 Firefox/42.0");
                // An empty Accept-Encoding asks for an uncompressed body, which the plain line
                // reader below can read.
                getRequest.addHeader("Accept-Encoding","");
                getRequest.addHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                getRequest.addHeader("Accept-Language","en-US,en;q=0.5");

                try {

                    HttpResponse getResponse = client.execute(getRequest);

                    HttpEntity getResponseEntity = getResponse.getEntity();
                    InputStream httpResponseStream = getResponseEntity.getContent();

                    BufferedReader bufferreader = new BufferedReader( new InputStreamReader(httpResponseStream));

                    String line ="";

                    while((line = bufferreader.readLine()) != null)
                        result += line;

                }
                catch (Exception e) {e.printStackTrace();
                    result = "";
                }
                // The client is shut down after every URL, on success and failure alike.
                client.getConnectionManager().shutdown();

            }

            return result;
        }
        
        /**
         * Turns the body into plain text with Html.fromHtml, e.g. "<b>abc</b>" becomes "abc", then
         * stores it by the service named in lastRequestUrl. The checks are separate ifs, so a URL
         * containing two keywords runs both branches.
         */
        protected void handleToken(String dataString) {

            String entryValue = "";
            Spanned entryContent;

            entryContent = Html.fromHtml(dataString);
            entryValue = entryContent.toString();

            // Empty text only shows a toast; earlier saved values stay as they were.
            if(entryValue.isEmpty())  Toast.makeText(AppGlobalVariables.appContext, "Bad Token. Try Connect again",Toast.LENGTH_LONG).show();
            else {

            if(lastRequestUrl.contains("mapmyrun")) {
                String userTemp = null;
                try {
                    // Parsing and both lookups must succeed before the commit; if only "user_id"
                    // is missing, mapMyRunToken already holds the new token in memory while the
                    // preferences keep their old values.
                    JSONObject dataObject = new JSONObject(entryValue);
                    globals.mapMyRunToken = dataObject.getString("access_token");

                    userTemp = dataObject.getString("user_id");
                    globals.mapMyRunUserId = dataObject.getString("user_id");
                    Toast.makeText(AppGlobalVariables.appContext, globals.mapMyRunToken, Toast.LENGTH_SHORT).show();


                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext).edit();
                    editor.putString("prefMapMyRunToken", globals.mapMyRunToken);
                    editor.putString("prefMapMyRunUser", globals.mapMyRunUserId);
                    editor.putBoolean("prefMapmyrunOk", true);
                    editor.commit();

                } catch (JSONException e) {
                }

                // userTemp is set only once "user_id" was read, so null means nothing was saved.
                if (userTemp == null) {
                    Toast.makeText(AppGlobalVariables.appContext, "Unable to connect with MapMyRun...Try again", Toast.LENGTH_LONG).show();

                }
                else {
                    Toast.makeText(AppGlobalVariables.appContext, "User:" + globals.mapMyRunUserId, Toast.LENGTH_LONG).show();
                }

            }
                // Unlike the other services, the reply is JSON. A parse error or a missing
                // "access_token" sets "unset", which at 5 characters fails the 40-character check
                // below and leads to the error page.
                if (lastRequestUrl.contains("strava")) {

                    try {
                        JSONObject dataObject = new JSONObject(entryValue);
                        globals.stravaToken = dataObject.getString("access_token");


                    } catch (JSONException e) {
                        globals.stravaToken = "unset";
                    }


                    // Only exactly 40 characters count as valid; then a success page replaces the
                    // dialog's content in wv and the token goes into globals.preferencesEditor.
                    if(globals.stravaToken.length()==40)  {

                        Toast.makeText(AppGlobalVariables.appContext, String.valueOf(entryValue.length())+":" + globals.stravaToken, Toast.LENGTH_SHORT).show();
                        wv.loadDataWithBaseURL(null,"<h1>Congratulations !<h1><h3>Your Strava Account is now Connect !</h3><p>Please close this window</p>", "text/html", "base64", null);
                        globals.preferencesEditor.putString("prefStravaToken", globals.stravaToken);
                        globals.preferencesEditor.putBoolean("prefStravaOk",true);
                    }else{
                        // The reply text is escaped with TextUtils.htmlEncode, so any markup in it
                        // is displayed as text rather than rendered.
                        wv.loadDataWithBaseURL(null,"<h1>Ops !<h1><h3>Something went wrong !</h3><p>"+TextUtils.htmlEncode(entryValue)+"</p><p>Please close this window</p>", "text/html", "base64", null);
                        globals.preferencesEditor.putString("prefStravaToken", "unset");
                        globals.preferencesEditor.putBoolean("prefStravaOk",false);
                    }
                    // One commit writes whichever pair of values the branch above chose.
                    globals.preferencesEditor.commit();

                }
                if (lastRequestUrl.contains("runkeeper")) {
                    Log.d("token size", String.valueOf(entryValue.length()));
                    // The stripped text is the token itself; it stays in globals even when it
                    // fails the 32-character check and the preferences get "unset".
                    globals.runkeeperToken = Html.fromHtml(dataString).toString();
                    Toast.makeText(AppGlobalVariables.appContext, String.valueOf(entryValue.length())+":" + globals.runkeeperToken, Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext).edit();
                    if(entryValue.length()==32)  {
                        editor.putString("prefRunkeeperToken", globals.runkeeperToken);
                        editor.putBoolean("prefRunkeeperOk",true);
                    }else{
                        editor.putString("prefRunkeeperToken", "unset");
                        editor.putBoolean("prefRunkeeperOk",false);
                    }
                    editor.commit();

                }
                if (lastRequestUrl.contains("garmin")) {
                    Log.d("token size", String.valueOf(entryValue.length()));
                    globals.garminToken = Html.fromHtml(dataString).toString();
                    Toast.makeText(AppGlobalVariables.appContext, String.valueOf(entryValue.length())+":" + globals.garminToken, Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext).edit();
                    // Any non-empty reply other than the literal "unset" is saved as the user
                    // value and marks the connection ok; "unset" stores "unset" and false.
                    if(!entryValue.equals("unset"))  {
                        editor.putString("prefGarminUser", globals.garminToken);
                        editor.putBoolean("prefGarminOk",true);
                    }else{
                        editor.putString("prefGarminUser", "unset");
                        editor.putBoolean("prefGarminOk",false);
                    }
                    editor.commit();

                }
            }

            }



    }

}
