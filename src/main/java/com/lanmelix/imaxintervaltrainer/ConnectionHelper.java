/*
 * Fetches service access tokens from a token server and shows sign-in pages in a WebView dialog,
 * then saves what comes back in AppGlobalVariables and the default shared preferences.
 * connectStrava, connectRunkeeper, connectGarmin and fetchToken each start a new TokenFetchTask.
 * That task downloads the URL off the main thread and, back on the main thread, picks how to store
 * the body by the substrings "mapmyrun", "strava", "runkeeper" and "garmin" in the URL it fetched.
 * showWebDialog is the interactive half: it keeps navigation inside the dialog, passes a token
 * callback URL to fetchToken, and on Close re-runs the connect method matching its action so the
 * server is asked for the token after the user has signed in.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionHelper {
    /**
     * Page the navigation handler returns to after the mapmyfitness home redirect, receiving that
     * page's cookies; only openAuthPage writes it, so it is null or the URL from the latest
     * openAuthPage call.
     */
    private String returnUrl;
    

    /**
     * Asks the token server for the "strava" token saved under AppGlobalVariables.username, and
     * does nothing when internetChecker reports no connection. The reply arrives later in
     * handleToken, which recognises it because the request URL contains "strava".
     */
    public void connectStrava(Context mycontext){
        if(AppGlobalVariables.internetChecker.checkConnection()) {

            // An AsyncTask can be executed only once, so each request builds a fresh task; execute
            // returns at once and the token is stored later on the main thread.
            TokenFetchTask getLoginPage = new TokenFetchTask();
            getLoginPage.execute( "https://tokenserver.example/apps/strava/" + AppGlobalVariables.username + ".auth");
        }

    }


    /**
     * Runs a callback URL caught by the web dialog through the same download and storage path;
     * which branch of handleToken stores the reply depends only on the substrings in token_url.
     */
    public void fetchToken(Context mycontext, String token_url){
        if(AppGlobalVariables.internetChecker.checkConnection()) {

            TokenFetchTask getLoginPage = new TokenFetchTask();
            getLoginPage.execute(token_url);
        }

    }
    
    /**
     * Shows the dialog with all cookies cleared and records url as returnUrl. When called on the
     * main thread, the assignment still lands before any navigation callback, because those
     * callbacks run on that thread only after this call returns.
     */
    public void openAuthPage(final Context mycontext, final String title, final String url, final String action) {
        showWebDialog(mycontext, title, url, action, false);
        this.returnUrl = url;
    }

    /**
     * Same as the four-argument form, but the caller decides whether existing cookies survive;
     * passing true keeps a session from an earlier sign-in.
     */
    public void openAuthPage(final Context mycontext, final String title, final String url, final String action, final boolean preserve_cookies) {
        showWebDialog(mycontext, title, url, action, preserve_cookies);
        this.returnUrl = url;



    }

    /**
     * Requests the "runkeeper" token for the current username when a connection is available;
     * handleToken accepts it only if it is exactly 32 characters long.
     */
    public void connectRunkeeper(Context mycontext){
        if(AppGlobalVariables.internetChecker.checkConnection()) {

            TokenFetchTask getLoginPage = new TokenFetchTask();
            getLoginPage.execute( "https://tokenserver.example/apps/runkeeper/" + AppGlobalVariables.username + ".auth");
        }

    }
    /**
     * Builds and shows a dialog whose body is a WebView showing url, with a navigation handler
     * that routes URLs by action and by known prefixes; action also decides what the Close button
     * triggers.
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
    	        // inside the dialog's WebView.
    	        final WebView wv = new WebView(context)
                {
                    @Override
                    public boolean onCheckIsTextEditor()
                    {
                        return true;
                    }
                };

                // A value not starting with "http" is rendered as HTML markup instead of being
                // fetched, e.g. "<h3>Done</h3>" is shown directly, with the default font size
                // raised to 30.
                if(url.startsWith("http")) {
                    wv.loadUrl(url);
                } else {
                    wv.getSettings().setDefaultFontSize(30);
                    wv.loadDataWithBaseURL(null,url, "text/html", "utf-8", null);

                }
                Log.d("url",url);
                // Taking focus on each press and release lets text fields in the page receive
                // typed input; returning false leaves the touch itself to the WebView.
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

                       // With the "garmin_upload" action every link leaves the dialog through an
                       // ACTION_VIEW intent, while the dialog stays on its current page.
                       if (action.equals("garmin_upload")) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                       }

                        else if (url.startsWith("https://www.tokenserver.example/apps/token_mapmyrun.php")) {

                            fetchToken(context, url);

                            wv.loadDataWithBaseURL(null,"<h3>Connecting iMax with MapMyRun...</h3><p>Please close this window</p>", "text/html", "base64", null);


                        }else if(url.startsWith("http://www.mapmyfitness.com/my_home/#_=_")){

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
                alert.setView(wv);
                // For "connect_strava", "connect_runkeeper" and "connect_garmin", closing triggers
                // the token download, since by then the user has signed in on the server. Other
                // actions only dismiss.
                alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (action.equals("connect_strava")) connectStrava(context);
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


    public void connectGarmin(Context mycontext){
        if(AppGlobalVariables.internetChecker.checkConnection()) {

            TokenFetchTask getLoginPage = new TokenFetchTask();
            getLoginPage.execute("https://tokenserver.example/apps/garmin/" + AppGlobalVariables.username + ".dat");
        }

    }

    /**
     * Downloads its URL arguments on a background thread and stores the result on the main thread
     * through onPostExecute. Because it uses the raw AsyncTask type, parameters arrive as Object
     * and the result is cast back to String.
     */
    private class TokenFetchTask extends AsyncTask {

        /**
         * Remembers which URL was fetched so handleToken knows which service the body belongs to;
         * with several URLs only the last one counts.
         */
        String lastRequestUrl = "";

        @Override
        protected String doInBackground(Object[] Urls){

            // Copies the Object array into a String array; a non-String argument makes the copy
            // throw ArrayStoreException.
            return downloadPage(java.util.Arrays.copyOf(Urls, Urls.length, String[].class));
        }


        protected void onPostExecute(Object result){

            // Runs on the main thread, which is why handleToken can show toasts and write
            // preferences directly.
            handleToken((String) result);


        }


        /**
         * Joins the lines of each response without separators, so a body "ab", newline, "cd"
         * becomes "abcd", and the bodies of several URLs are appended together. Any exception
         * resets the whole result to "", dropping pages read earlier as well.
         */
        protected String downloadPage(String...pages) {

            String result = "";

            for (String url : pages) {

                lastRequestUrl = url;

                DefaultHttpClient client = new DefaultHttpClient();

                HttpGet getRequest = new HttpGet(url);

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
                    // An empty body ends up as the "Bad Token" toast in handleToken.
                    result = "";
                }
                // The client is shut down after every URL, on success and failure alike, releasing
                // its connections.
                client.getConnectionManager().shutdown();

            }

            return result;
        }
        
        /**
         * Turns the body into plain text with Html.fromHtml, e.g. "<b>abc</b>" becomes "abc", then
         * stores it by the service named in lastRequestUrl. The service checks are separate ifs,
         * so a URL containing two keywords runs both branches.
         */
        protected void handleToken(String dataString) {

            String entryValue = "";
            Spanned entryContent;

            entryContent = Html.fromHtml(dataString);
            entryValue = entryContent.toString();

            // Empty text only shows a toast; values saved by earlier connections stay as they
            // were.
            if(entryValue.isEmpty())  Toast.makeText(AppGlobalVariables.appContext, "Bad Token. Try Connect again",Toast.LENGTH_LONG).show();
            else {

            if(lastRequestUrl.contains("mapmyrun")) {
                String userTemp = null;
                try {
                    // Parsing and both lookups must succeed before anything is committed; if only
                    // "user_id" is missing, mapMyRunToken is already updated in memory while the
                    // preferences keep their old values.
                    JSONObject dataObject = new JSONObject(entryValue);
                    AppGlobalVariables.mapMyRunToken = dataObject.getString("access_token");

                    userTemp = dataObject.getString("user_id");
                    AppGlobalVariables.mapMyRunUserId = dataObject.getString("user_id");
                    Toast.makeText(AppGlobalVariables.appContext, AppGlobalVariables.mapMyRunToken, Toast.LENGTH_SHORT).show();


                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext).edit();
                    editor.putString("prefMapMyRunToken", AppGlobalVariables.mapMyRunToken);
                    editor.putString("prefMapMyRunUser", AppGlobalVariables.mapMyRunUserId);
                    editor.putBoolean("prefMapmyrunOk", true);
                    editor.commit();

                } catch (JSONException e) {
                }

                // userTemp is set only once "user_id" was read, so null means parsing failed
                // somewhere and nothing was saved.
                if (userTemp == null) {
                    Toast.makeText(AppGlobalVariables.appContext, "Unable to connect with MapMyRun...Try again", Toast.LENGTH_LONG).show();

                }
                else {
                    Toast.makeText(AppGlobalVariables.appContext, "User:" + AppGlobalVariables.mapMyRunUserId, Toast.LENGTH_LONG).show();
                }

            }
                // The stripped text is the token itself, and only exactly 40 characters count as
                // valid. A 39-character reply is still kept in AppGlobalVariables.stravaToken, yet
                // the preferences get "unset" and false.
                if (lastRequestUrl.contains("strava")) {
                    Log.d("token size", String.valueOf(entryValue.length()));
                    AppGlobalVariables.stravaToken = Html.fromHtml(dataString).toString();
                    Toast.makeText(AppGlobalVariables.appContext, String.valueOf(entryValue.length())+":" + AppGlobalVariables.stravaToken, Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext).edit();
                    if(entryValue.length()==40)  {
                        editor.putString("prefStravaToken", AppGlobalVariables.stravaToken);
                        editor.putBoolean("prefStravaOk",true);
                    }else{
                        editor.putString("prefStravaToken", "unset");
                        editor.putBoolean("prefStravaOk",false);
                    }
                    editor.commit();

                }
                // Same pattern as the "strava" branch, but a valid token is exactly 32 characters
                // long.
                if (lastRequestUrl.contains("runkeeper")) {
                    Log.d("token size", String.valueOf(entryValue.length()));
                    AppGlobalVariables.runkeeperToken = Html.fromHtml(dataString).toString();
                    Toast.makeText(AppGlobalVariables.appContext, String.valueOf(entryValue.length())+":" + AppGlobalVariables.runkeeperToken, Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext).edit();
                    if(entryValue.length()==32)  {
                        editor.putString("prefRunkeeperToken", AppGlobalVariables.runkeeperToken);
                        editor.putBoolean("prefRunkeeperOk",true);
                    }else{
                        editor.putString("prefRunkeeperToken", "unset");
                        editor.putBoolean("prefRunkeeperOk",false);
                    }
                    editor.commit();

                }
                // Any non-empty reply other than the literal "unset" is saved as the user value
                // and marks the connection ok; "unset" stores "unset" and false.
                if (lastRequestUrl.contains("garmin")) {
                    Log.d("token size", String.valueOf(entryValue.length()));
                    AppGlobalVariables.garminToken = Html.fromHtml(dataString).toString();
                    Toast.makeText(AppGlobalVariables.appContext, String.valueOf(entryValue.length())+":" + AppGlobalVariables.garminToken, Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppGlobalVariables.appContext).edit();
                    if(!entryValue.equals("unset"))  {
                        editor.putString("prefGarminUser", AppGlobalVariables.garminToken);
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
