/*
 * Holds the login fields, HTTP client context and cookies of one session.
 */
package com.lanmelix.session2;

import com.lanmelix.imaxintervaltrainer.AppGlobalVariables;

import java.util.List;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;

public class SessionData {

	AppGlobalVariables appGlobals = AppGlobalVariables.getInstance();
	/**
	 * Field initializers run before the constructor body, so this first reads the static
	 * stravaToken through the singleton, and the constructor then replaces it with its baseUrl
	 * argument.
	 */
	private String baseUrl = appGlobals.stravaToken;
	private String apiKey;
	private String username;
	private String password;
	private String language;
	private String countryCode;
	private HttpClientContext httpContext;
	public List<Cookie>   cookies;

	public SessionData (String baseUrl, String apiKey, String username,
			String password, String language, String countryCode, 
			HttpClientContext httpContext, List<Cookie> cookies) {
		this.baseUrl = baseUrl;
		this.apiKey = apiKey;
		this.username = username;
		this.password = password;
		this.language = language;
		this.countryCode = countryCode;
		this.httpContext = httpContext;
		this.cookies = cookies;
	}
}
