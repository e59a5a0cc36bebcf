/*
 * Signs in to the remote site and uploads a file to it as an import. login fetches the home page
 * to collect cookies and scrape a form token, then posts the credentials and builds an Account2
 * from the JSON reply. uploadSession and updateSportType reuse that account's token, ids and HTTP
 * context, and log in first when no account is cached. All state is static: one HttpClient, the
 * credentials set by the constructor, and the cached currentAccount. Failures are printed and
 * reported as null or false rather than thrown.
 */
package com.lanmelix.client;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WebClient {

	/**
	 * A single client serves every request; each call passes a context whose cookie store holds
	 * that session's cookies.
	 */
	private static final HttpClient httpClient = new DefaultHttpClient();

	public static Account2 currentAccount = null;

	/**
	 * The credentials are static, so constructing any WebClient replaces the credentials used by
	 * every later login.
	 */
	private static String userEmail = "unset";
	private static String userPassword = "unset";

	public WebClient(String email, String password) {
		userEmail = email;
		userPassword = password;
	}
	
	public static Account2 login(final Context context) {

			Account2 account = null;
			// Login is tried only after both values have been replaced through the constructor;
			// otherwise null is returned.
			if (userEmail != "unset" && userPassword != "unset") {
			final HttpClientContext cpContext = HttpClientContext.create();
			// A fresh store per login, so cookies from the home page and from the sign-in reply
			// collect in the one store that ends up on the account.
			cpContext.setCookieStore(new BasicCookieStore());

			HttpPost loginPost = new HttpPost("https://www.runtastic.com/en/d/users/sign_in.json");

			try {

				HttpGet httpget = new HttpGet("https://www.runtastic.com");

				HttpResponse resp = httpClient.execute(httpget, cpContext);

				resp.getAllHeaders();
				List<Cookie> cookies = cpContext.getCookieStore().getCookies();

				InputStream is = new BufferedInputStream(resp.getEntity().getContent());

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				final String response = readAll(br);

				String xpid = "";

				try {
					// Takes the 20 characters from offset 8 to 28 past the "={xpid:" marker; if
					// the marker is absent, indexOf gives -1, substring throws, and xpid stays
					// empty.
					xpid = response.substring(response.indexOf("={xpid:")).substring(8, 28);
				} catch (Exception e) {
				}

				is.close();

				// CSRF token taken at a fixed offset after the "csrf-token" marker in the page
				String authToken = response.substring(response.indexOf("csrf-token")).substring(21, 65);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user[email]", userEmail));
				params.add(new BasicNameValuePair("user[password]", userPassword));
				// The same token goes in the form body and, below, in the X-CSRF-Token header.
				params.add(new BasicNameValuePair("authenticity-token", authToken));

				loginPost.setEntity(new UrlEncodedFormEntity(params));

				loginPost.addHeader("Accept", "*/*");
				loginPost.addHeader("Accept-Encoding", "");
				loginPost.addHeader("Accept-Language", "en-US,en;q=0.8,es;q=0.6");
				loginPost.addHeader("Accept-Charset", "utf-8");

				loginPost.addHeader("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36");
				loginPost.addHeader("X-Requested-With", "XMLHttpRequest");

				loginPost.addHeader("Origin", "https://www.runtastic.com");
				loginPost.addHeader("Referer", "https://www.runtastic.com");
				loginPost.addHeader("X-CSRF-Token", authToken);

				String cookieString = "";
				// Joins the cookies as "name=value" pairs split by "; ", so cookies a=1 and b=2
				// give "a=1; b=2"; an empty store gives an empty header.
				for (int i = 0; i < cookies.size(); i++) {
					if (i != 0)
						cookieString += "; ";
					cookieString += cookies.get(i).getName() + "=";
					cookieString += cookies.get(i).getValue();
				}

				loginPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				loginPost.addHeader("X-Requested-With", "XMLHttpRequest");
				loginPost.addHeader("Referer", "https://www.runtastic.com");
				loginPost.addHeader("Cookie", cookieString);

				// The POST runs in the same context, so cookies set by the sign-in reply are added
				// to its store.
				resp = httpClient.execute(loginPost, cpContext);

				is = new BufferedInputStream(resp.getEntity().getContent());

				JSONObject jo = AccountHolder.parseJson(is);
				is.close();

				// Only status 200 with success true yields an account; any other reply falls
				// through to null, and a missing success key throws and is caught.
				if (resp.getStatusLine().getStatusCode() == 200) {
					if (jo.getBoolean("success")) {

						jo = jo.getJSONObject("current_user");
						String id = jo.getString("id");
						String slug = jo.getString("slug");

						// Rebuilds the store from the cookies held after sign-in before it is stored on
						// the account.
						cookies = cpContext.getCookieStore().getCookies();
						CookieStore cookieStore = new BasicCookieStore();
						for (int i = 0; i < cookies.size(); i++) {
							cookieStore.addCookie(cookies.get(i));
						}
						cpContext.setCookieStore(cookieStore);
						
						// The account keeps this context, so later requests send the session
						// cookies from its store.
						account = new Account2(authToken, id, userEmail, userPassword, slug, xpid, cpContext, cookies);

						// Only currentAccount is set here; the callers below copy the result into
						// AccountHolder.
						currentAccount = account;

						return currentAccount;
					}
				}

			} catch (Exception e) {
				// Any failure, such as a page without the csrf-token marker, is printed and login
				// returns null.
				e.printStackTrace();
			}
		}
		
		return null;

	}

	/**
	 * Returns the import id on success, "0" when the reply has no success key but has an error
	 * key, and null in every other case.
	 */
	public static String uploadSession(final Context context, final File inputFile, final String sportTypeId) {
		try {
			if (currentAccount == null) {
				// Logs in only when the cached account is null; the result also goes to
				// AccountHolder so updateSportType sees the same account.
				currentAccount = login(context);
				AccountHolder.setCurrent(currentAccount);
			}
			if (currentAccount != null) {
				inputFile.getAbsolutePath();
				List<Cookie> cookies = currentAccount.cookies;
				// The header carries only the "_runtastic_session" cookie; if no cookie has that
				// name, it is sent with an empty value.
				String cookieString = "_runtastic_session=";
				for (int i = 0; i < cookies.size(); i++) {
					if (cookies.get(i).getName().matches("_runtastic_session")) {
						cookieString += cookies.get(i).getValue();
					}
				}

				// The token and file name are URL-encoded into the query, and the file itself is
				// the raw octet-stream body.
				HttpPost postAppUrl = new HttpPost("https://www.runtastic.com/import/upload_session?authenticity_token="
						+ URLEncoder.encode(currentAccount.getToken(), "UTF-8") + "&qqfile="
						+ URLEncoder.encode(inputFile.getName(), "UTF-8"));

				postAppUrl.addHeader("Host", "www.runtastic.com");
				postAppUrl.addHeader("User-Agent",
						"User-Agent: Mozilla/5.0 (Windows NT 6.1; rv:42.0) Gecko/20100101 Firefox/42.0");
				postAppUrl.addHeader("Accept-Encoding", "");
				postAppUrl.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				postAppUrl.addHeader("Accept-Language", "en-US,en;q=0.5");
				postAppUrl.addHeader("X-Requested-With", "XMLHttpRequest");
				postAppUrl.addHeader("X-File-Name", inputFile.getName());
				postAppUrl.addHeader("Content-Type", "application/octet-stream");
				postAppUrl.addHeader("Referer",
						"https://www.runtastic.com/en/users/" + currentAccount.getSlug() + "/import_iframe");
				postAppUrl.addHeader("Cookie", cookieString);

				final EntityBuilder mpBuilder = EntityBuilder.create();
				// The whole file is read into memory before sending.
				mpBuilder.setBinary(org.apache.commons.io.FileUtils.readFileToByteArray(inputFile));

				postAppUrl.setEntity(mpBuilder.build());

				HttpResponse resp = httpClient.execute(postAppUrl, currentAccount.getHttpContext());
				InputStream is = new BufferedInputStream(resp.getEntity().getContent());
				JSONObject jo = AccountHolder.parseJson(is);
				is.close();

				if (resp.getStatusLine().getStatusCode() == 200) {
					// A reply with success false also ends in null.
					if (jo.has("success")) {
						if (jo.getBoolean("success")) {

							String appUrl = jo.getString("content");

							new StringTokenizer(appUrl, "'").nextToken();
							// The import id is the text between the first and second single quotes
							// of "content": for x('42') the split gives "x(", "42" and ")", so
							// "42" is returned; with no quote, index 1 throws and null is
							// returned.
							String dataImportId = appUrl.split("'")[1];

							return dataImportId; // to update the
													// sport type
						}
					} else {
						if (jo.has("error")) {
							// Stores the server's error text as the last error and reports "0" to
							// the caller.
							currentAccount.setLastError(jo.getString("error"));
							AccountHolder.setCurrent(currentAccount);
							return "0";
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Joins lines with their line breaks dropped, so "a\nb" becomes "ab"; a read error yields
	 * null.
	 */
	public static String readAll(BufferedReader br) {
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
				sb.append(line);
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses AccountHolder's account rather than currentAccount, and inserts the ids into the query
	 * without encoding them.
	 */
	public static boolean updateSportType(final Context context, String dataImportId, String sportTypeId) {
		try {
			Account2 account = AccountHolder.getCurrent();
			if (account == null) {
				account = login(context);
				AccountHolder.setCurrent(account);
			}
			if (account != null) {
				HttpPost postAppUrl = new HttpPost(
						"https://www.runtastic.com/import/update_sport_type?authenticity_token="
								+ URLEncoder.encode(account.getToken(), "UTF-8") + "&data_import_id=" + dataImportId
								+ "&sport_type_id=" + sportTypeId + "&user_id=" + account.getUserId());

				HttpResponse resp = httpClient.execute(postAppUrl, account.getHttpContext());
				InputStream is = new BufferedInputStream(resp.getEntity().getContent());
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// The body is read and thrown away; only the status code decides the result.
				readAll(br);
				is.close();

				if (resp.getStatusLine().getStatusCode() == 200) {
					return true; // if the status code is OK, consider it
										// finished
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
