/*
 * Holds one signed-in session: the form token from the page, the user id and slug from the sign-in
 * reply, the credentials, and the HTTP context whose cookie store carries the session.
 * WebClient.login builds it, and the upload and sport-type requests read it back.
 */
package com.lanmelix.client;

import java.util.List;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;

public class Account2 {

	private String token; // CrossSiteForgeryToken
	private String userId;
	private String email;
	private String password;
	private String slug;
	private String xpid;

	private HttpClientContext httpContext;

	/**
	 * WebClient reads this public list directly to build the upload request's Cookie header.
	 */
	public List<Cookie> cookies;
	/**
	 * Stays null until a failed upload stores the server's error text.
	 */
	private String lastError;

	public Account2(String token, String userId, String email, String password, String slug, String xpid,
			HttpClientContext httpContext, List<Cookie> cookies) {
		this.token = token;
		this.userId = userId;
		this.email = email;
		this.password = password;
		this.slug = slug;
		this.xpid = xpid;
		this.httpContext = httpContext;

		this.cookies = cookies;
	}

	public HttpClientContext getHttpContext() {
		return httpContext;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}
	
	public String getLastError() {
		return lastError;
	}

	public String getToken() {
		return token;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getSlug() {
		return slug;
	}
	
}
