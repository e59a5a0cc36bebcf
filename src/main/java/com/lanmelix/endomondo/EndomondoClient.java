/*
 * Signs in to the Endomondo website and uploads a workout file through its web import pages. login
 * fetches the home page to collect cookies, takes the CSRF_TOKEN cookie as the token, posts the
 * credentials as JSON and keeps a SyncClient with the user id, token and HTTP context in
 * currentSession. uploadWorkout reuses that session, logging in when none is held, follows a chain
 * of pages whose next link it cuts out of the returned HTML, sends the file through FileUploader
 * and then posts the review form with the chosen sport. Every field is static, so all instances
 * share one session and one pair of credentials.
 */
package com.lanmelix.endomondo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class EndomondoClient
{	
    /**
     * Holds the latest response from sharedClient; each uploadWorkout call overwrites it.
     */
    private static HttpResponse lastResponse;
    /**
     * Carries the cookie store filled during login; uploadWorkout reloads it from the session, so
     * cookies the site sets in one request are seen by the next.
     */
    private static HttpClientContext httpContext;
    private static SyncClient currentSession = null;
    /**
     * The value "unset" marks missing credentials: login does nothing until the constructor has
     * replaced both username and password.
     */
    public static String username = "unset";
    public static String password = "unset";

    /**
     * Used by uploadWorkout; login builds its own client with createHttpClient, and the cookie
     * store in the shared context is what links the two.
     */
    private static final HttpClient sharedClient;
    
    static
    {    	
        sharedClient = new DefaultHttpClient();
    }    
    
    /**
     * Writes the shared static credentials, so a later instance replaces those of an earlier one
     * for every caller.
     */
    public EndomondoClient(String user, String pass)
    {
    	username = user;
    	password = pass;
    }

    public static SyncClient getSession(){
        return currentSession;
    }
    /**
     * Returns the new session, or null when the credentials are unset or any request or parse step
     * throws; on success the token, user id and device id are saved to the default preferences.
     */
    public static SyncClient login(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = null;
        String endoUser = null;
        String endoPass = null;
        String endouserId = null;
        String endoauthToken = null;

        // A fresh random UUID is used when none is stored, and it is written back after a
        // successful login so later logins keep the same id.
        deviceId = prefs.getString("deviceId", UUID.randomUUID().toString());
        endoUser=prefs.getString("endoUser","");
        endoPass=prefs.getString("endoPass","");
        endouserId=prefs.getString("endouserId","");
        endoauthToken=prefs.getString("endoauthToken","");

        if (!username.equals("unset") && !password.equals("unset")) {
            String userId = "";
            try {
                HttpClient client = EndomondoClient.createHttpClient();
                HttpPost post = null;
                HttpResponse response = null;
                BufferedInputStream bis = null;
                CookieStore cookieStore = new BasicCookieStore();
                // Each login starts a new cookie store and replaces the static context, dropping
                // cookies from any earlier session.
                httpContext = HttpClientContext.create();
                httpContext.setCookieStore(cookieStore);

                HttpGet endomondoIntro = new HttpGet("http://www.endomondo.com");
                endomondoIntro.addHeader("User-Agent","Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Mobile Safari/537.36");
                HttpResponse homePageResponse = client.execute(endomondoIntro, httpContext);

                Header[] headers = homePageResponse.getAllHeaders();
                CookieStore cs = httpContext.getCookieStore();
                List<Cookie> cookies_1 = (cs != null) ? cs.getCookies() : null;
                String cookies = "";
                // Joins the cookies into one Cookie header, e.g. A=1 and B=2 give "A=1; B=2", and
                // keeps the CSRF_TOKEN value as the token; without that cookie the stored token is
                // used. A null store makes the size call throw, so login returns null.
                for (int i = 0; i < cookies_1.size(); i++) {
                    if (i != 0)
                        cookies += "; ";
                    cookies += cookies_1.get(i).getName() + "=";
                    cookies += cookies_1.get(i).getValue();
                    if(cookies_1.get(i).getName().equals("CSRF_TOKEN")){
                        endoauthToken = cookies_1.get(i).getValue();
                    }
                }
                BufferedInputStream bis_ = new BufferedInputStream(homePageResponse.getEntity().getContent());
                BufferedReader reader_ = new BufferedReader(new InputStreamReader(bis_));

                // The page body is read to its end so the connection can be reused for the session
                // request.
                String retSrc_ = StreamUtils.readAll(reader_);

                post = new HttpPost("https://www.endomondo.com/rest/session");
                post.addHeader("Accept", "application/json, text/plain, */*");
                post.addHeader("Content-Type", "application/json;charset=utf-8");
                post.addHeader("Accept-Encoding", "gzip, deflate");
                post.addHeader("Accept-Language", "en-US,en;q=0.5");
                post.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Mobile Safari/537.36");
                post.addHeader("Host","www.endomondo.com");;
                post.addHeader("Cookie", cookies);
                post.addHeader("Pragma", "no-cache");
                post.addHeader("Referer", "https://www.endomondo.com/");
                // The same token value goes in this header and in the cookie header built above.
                post.addHeader("X-CSRF-TOKEN", endoauthToken);

                JSONObject loginJson = new JSONObject();
                loginJson.put("email", username);
                loginJson.put("password", password);
                loginJson.put("remember", "true");
                StringEntity se = new StringEntity(loginJson.toString(), "UTF-8");
                post.setEntity(se);
                response = client.execute(post, httpContext);
                bis = new BufferedInputStream(response.getEntity().getContent());
                BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
                String retSrc2 = StreamUtils.readAll(reader);
                // The reply must be JSON with string fields id and first_name; otherwise a
                // JSONException ends login with null.
                JSONObject jsonLogin = new JSONObject(retSrc2);
                userId=jsonLogin.getString("id");
                String displayName = jsonLogin.getString("first_name");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("endoauthToken",endoauthToken);
                editor.putString("endouserId",userId);
                editor.putString("deviceId",deviceId);
                // commit writes synchronously, so the values are stored before the session is
                // returned.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }finally {
                HttpURLConnection urlConnection = null;
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
            // Reached only when the whole try block succeeded, because the catch returns null.
            currentSession = new SyncClient(userId,
                    endoauthToken,
                    username,
                    password,
                    deviceId, httpContext);

            return currentSession;
        }

        return null;
    }

    /**
     * Returns the status code of the final review post as text, e.g. "200", or null when no
     * session can be made or any step throws; activity is sent as the sport of the first imported
     * row.
     */
    public static String uploadWorkout(Context context, File file, String activity){
        if(currentSession == null){
            currentSession = login(context);
        }
        if(currentSession!=null)
            try {
                httpContext = currentSession.getHttpContext();
                CookieStore cs = httpContext.getCookieStore();
                List<Cookie> cookies_1 = (cs != null) ? cs.getCookies() : null;
                String cookies = "";
                for (int i = 0; i < cookies_1.size(); i++) {
                    if (i != 0)
                        cookies += "; ";
                    cookies += cookies_1.get(i).getName() + "=";
                    cookies += cookies_1.get(i).getValue();
                }
                BufferedInputStream bis_;
                BufferedReader reader_;
                String results_;
                HttpGet createWorkoutRequest = new HttpGet("https://www.endomondo.com/workouts/create");
                // Allows a redirect chain to visit the same URI twice instead of failing with a
                // CircularRedirectException.
                sharedClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
                createWorkoutRequest.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.100 Safari/537.36");
                createWorkoutRequest.addHeader("Host","www.endomondo.com");
                createWorkoutRequest.addHeader("Refer", "https://www.endomondo.com/home");
                createWorkoutRequest.addHeader("Cookie", cookies);
                lastResponse = sharedClient.execute(createWorkoutRequest, httpContext);
                // The client records the URIs it followed in the context; the site root is taken
                // out of that list.
                RedirectLocations redirects = (RedirectLocations) httpContext.getAttribute(HttpClientContext.REDIRECT_LOCATIONS);
                redirects.remove(new URI("https://www.endomondo.com/"));
                String redirURL = redirects.toString();
                bis_ = new BufferedInputStream(lastResponse.getEntity().getContent());
                reader_ = new BufferedReader(new InputStreamReader(bis_));
                results_ = StreamUtils.readAll(reader_);
                // Each page link is cut out of the HTML between fixed markers; a missing marker
                // makes indexOf return -1 and substring throw, which ends the upload with null.
                // For example, text "...?x=7' + '&csrftoken=..." after the first marker gives
                // "?x=7".
                String importFromGarminLink = results_.substring(results_.indexOf("importFromGarmin"), results_.indexOf("fileImport"));
                String garminLightbox = importFromGarminLink.substring(importFromGarminLink.indexOf("?x="));
                String wicketLoadInLightboxGarmin = garminLightbox.substring(0, garminLightbox.indexOf("' + '&csrftoken="));

                // The cookie header is rebuilt because the create page may have added cookies to
                // the store.
                CookieStore cs_ = httpContext.getCookieStore();
                List<Cookie> cookies2 = cs_ != null ? cs_.getCookies() : null;
                cookies = "";
                for (int i = 0; i < cookies2.size(); i++) {
                    if (i != 0)
                        cookies += "; ";
                    cookies += cookies2.get(i).getName() + "=";
                    cookies += cookies2.get(i).getValue();
                }
                // This fetch uses HttpURLConnection with redirects off, so only the Cookie header
                // carries the session and a redirect answer is not followed.
                URL obj = new URL( "https://www.endomondo.com/"+wicketLoadInLightboxGarmin + "&csrftoken="+currentSession.getCsrfToken()+"&random=0.5632769970882634");
                HttpURLConnection actionFromGarminLink = (HttpURLConnection) obj.openConnection();
                actionFromGarminLink.setRequestProperty("Cookie", cookies);
                actionFromGarminLink.setInstanceFollowRedirects(false);
                actionFromGarminLink.connect();

                int code = actionFromGarminLink.getResponseCode();
                System.out.println(code);
                String location = actionFromGarminLink.getHeaderField("Location");
                // the query carries the csrf token, so only host and path are printed
                System.out.println("Connected URL: "+actionFromGarminLink.getURL().getHost()+actionFromGarminLink.getURL().getPath());
                InputStream is = actionFromGarminLink.getInputStream();

                HttpGet actiongarminReq = new HttpGet("https://www.endomondo.com/"+ wicketLoadInLightboxGarmin + "&csrftoken="+currentSession.getCsrfToken()+"&random=0.5632769970882634");
                actiongarminReq.addHeader(":authority","www.endomondo.com");
                actiongarminReq.addHeader(":method","GET");
                actiongarminReq.addHeader(":path","/"+ wicketLoadInLightboxGarmin + "&csrftoken="+currentSession.getCsrfToken()+"&random=0.5632769970882634");
                actiongarminReq.addHeader(":scheme","https");
                actiongarminReq.addHeader("Accept", "text/xml");
                actiongarminReq.addHeader("Accept-Encoding", "gzip, deflate, br");
                actiongarminReq.addHeader("Accept-Language", "en-US,en;q=0.9,it-IT;q=0.8,it;q=0.7,pt-BR;q=0.6,pt;q=0.5");
                actiongarminReq.addHeader("Cookie", cookies);
                actiongarminReq.addHeader("referer", "https://www.endomondo.com");
                actiongarminReq.addHeader("save-data", "on");
                actiongarminReq.addHeader("sec-fetch-mode", "cors");
                actiongarminReq.addHeader("sec-fetch-site", "same-origin");
                actiongarminReq.addHeader("Wicket-Ajax", "true");
                actiongarminReq.addHeader("Wicket-FocusedElementId", "id72");
                actiongarminReq.addHeader("User-Agent","ozilla/5.0 (Linux; Android 8.0.0; SM-A320FL) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.111 Mobile Safari/537.36");


                // The body of the first fetch holds the lightbox iframe, whose "?x=" link is the
                // next page.
                reader_ = new BufferedReader(new InputStreamReader(is));
                results_ = StreamUtils.readAll(reader_);

                String lightbox = results_.substring(results_.indexOf("lightboxContainer"), results_.indexOf("\"></iframe>"));
                String lightboxLink = lightbox.substring(lightbox.indexOf("?x="));

                // This second fetch follows redirects, unlike the first.
                URL obj_fileUploadWicketLoadInLightbox = new URL("https://www.endomondo.com/"+lightboxLink);
                HttpURLConnection fileUploadWicketLoadInLightbox = (HttpURLConnection) obj_fileUploadWicketLoadInLightbox.openConnection();
                fileUploadWicketLoadInLightbox.setRequestProperty("Cookie", cookies);
                fileUploadWicketLoadInLightbox.setInstanceFollowRedirects(true);
                fileUploadWicketLoadInLightbox.connect();

                int code2 = fileUploadWicketLoadInLightbox.getResponseCode();
                System.out.println(code2);
                String location2 = fileUploadWicketLoadInLightbox.getHeaderField("Location");
                System.out.println("Connected URL: "+fileUploadWicketLoadInLightbox.getURL());

                is = fileUploadWicketLoadInLightbox.getInputStream();

                String reqCookie = fileUploadWicketLoadInLightbox.getRequestProperty("Cookie");

                reader_ = new BufferedReader(new InputStreamReader(is));
                results_ = StreamUtils.readAll(reader_);

                // From the upload page come two values: the form's "?x=" action link and the id of
                // its submit button. For "wicketSubmitFormById('id5f', '?x=7', 'uploadSumbit'" the
                // button id is "id5f".
                String fileUpload = results_.substring(results_.indexOf("fileUploadWaitIcon"), results_.indexOf("', 'uploadSumbit'"));
                String fileuploadwicket = fileUpload.substring(fileUpload.indexOf("?x="));

                String uploadBtn = results_.substring(results_.indexOf("wicketSubmitFormById('"), results_.indexOf("'uploadSumbit'"));
                String uploadButtonId = uploadBtn.substring(uploadBtn.indexOf("id"), uploadBtn.indexOf("', '?x="));


                // Both fields are written the moment they are added, before upload appends the
                // file part, because FileUploader streams the body in call order; the first field
                // name is the button id with "_hf_0" appended.
                FileUploader fu = new FileUploader("https://www.endomondo.com/"+ fileuploadwicket+"&wicket:ajax=true", cookies, file);
                fu.addFormField(uploadButtonId + "_hf_0", "");
                fu.addFormField("csrftoken", currentSession.getCsrfToken());
                fu.upload();

                // responseBody stays null when the upload failed, and the next indexOf then
                // throws, ending with null.
                String responseBody = fu.responseBody;

                // The review form's action link and submit button id are cut out the same way as
                // for the upload form.
                String reviewSumbit = responseBody.substring(responseBody.indexOf("reviewSumbit"), responseBody.indexOf("', 'reviewSumbit'"));
                String reviewSumbitWicket = reviewSumbit.substring(reviewSumbit.indexOf("?x="));

                String reviewSubmitBtn = responseBody.substring(responseBody.indexOf("wicketSubmitFormById('"), responseBody.indexOf("'reviewSumbit'"));
                String reviewSubmitId = reviewSubmitBtn.substring(reviewSubmitBtn.indexOf("id"), reviewSubmitBtn.indexOf("', '?x="));


                //This wicket link to review file after upload
                HttpPost formPost = new HttpPost("https://www.endomondo.com/"+ reviewSumbitWicket + "&random=0.34135673960829416");

                formPost.addHeader("Host", "www.endomondo.com");
                formPost.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Mobile Safari/537.36");
                formPost.addHeader("Accept-Encoding", "gzip, deflate");
                formPost.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                formPost.addHeader("Accept-Language", "en-US,en;q=0.5");
                formPost.addHeader("Cookie", cookies);
                formPost.addHeader("Wicket-Ajax", "true");

                // Sets the row-0 mark field to on and its sport field to activity, next to the
                // hidden button field, the token and the reviewSumbit value.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair(reviewSubmitId + "_hf_0", ""));
                nameValuePairs.add(new BasicNameValuePair("csrftoken", currentSession.getCsrfToken()));
                nameValuePairs.add(new BasicNameValuePair("workoutRow:0:mark", "on"));
                nameValuePairs.add(new BasicNameValuePair("workoutRow:0:sport", activity));
                nameValuePairs.add(new BasicNameValuePair("reviewSumbit", "1"));
                formPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Sent with the session's context so the login cookies and those gathered since go
                // with it.
                lastResponse = sharedClient.execute(formPost, currentSession.getHttpContext());
                int statuscode2 = lastResponse.getStatusLine().getStatusCode();
                HttpEntity entity2 = lastResponse.getEntity();
                Header contentEncoding = entity2.getContentEncoding();
                // The request asks for gzip, and DefaultHttpClient does not decode it by itself,
                // so a gzip entity is wrapped before reading.
                if (contentEncoding != null) {
                    // check response compress type
                    HeaderElement[] codecs = contentEncoding.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            // If is compressed, decompress the data with GZIP
                            entity2 = new GzipDecompressingEntity(entity2);
                            break;
                        }
                    }
                }
                // The body is read to its end and not used further; the status alone is returned.
                bis_ = new BufferedInputStream(entity2.getContent());
                reader_ = new BufferedReader(new InputStreamReader(bis_));
                results_ = StreamUtils.readAll(reader_);


                return String.valueOf(statuscode2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

    }


    /**
     * Builds the client login uses: HTTP/1.1, ISO-8859-1 as the default body charset, Expect:
     * 100-continue on posts, plain sockets on port 80 and the default SSL factory on 443, behind a
     * thread-safe pooled connection manager.
     */
    public static HttpClient createHttpClient()
    {
        BasicHttpParams params = new BasicHttpParams();
 
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
 
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
 
        SSLSocketFactory sslfactory = SSLSocketFactory.getSocketFactory();
 
        schemeRegistry.register(new Scheme("https", sslfactory, 443));
 
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
 
        return new DefaultHttpClient(cm, params);
    }
}
