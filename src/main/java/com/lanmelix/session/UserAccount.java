/*
 * Holds a signed-in user's data as public fields: token, id, credentials, slug, label and xpid,
 * together with the HTTP context and cookie list that carry the session.
 */
package com.lanmelix.session;

import java.util.List;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;

public class UserAccount {

	public String token; // CrossSiteForgeryToken
	public String userId;
	public String email;
	public String password;
	public String slug;
	/**
	 * The constructor does not set label, so it stays null until assigned directly.
	 */
	public String label;
	public String xpid;

	private HttpClientContext httpContext;

	public List<Cookie> cookies;

	public UserAccount(String token, String userId, String email, String password, String slug, String xpid,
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

	public String getEmail() {
		return email;
	}

	public String getUserId() {
		return userId;
	}

}
