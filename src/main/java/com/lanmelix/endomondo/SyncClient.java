package com.lanmelix.endomondo;

import org.apache.http.client.protocol.HttpClientContext;

/**
 * The signed-in Endomondo web session EndomondoClient.login builds: the user id and CSRF token
 * the site handed out, the credentials and device id used, and the HTTP context whose cookie store
 * carries the session cookies to every later request.
 */
public class SyncClient
{
    private String userId;
    private String csrfToken;
    private String username;
    private String password;
    private String deviceId;
    private HttpClientContext httpContext;
    private String lastError;

    public SyncClient(String userId, String csrfToken, String username, String password,
            String deviceId, HttpClientContext httpContext)
    {
        this.userId = userId;
        this.csrfToken = csrfToken;
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
        this.httpContext = httpContext;
    }

    public String getUserId() {
        return userId;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public HttpClientContext getHttpContext() {
        return httpContext;
    }

    /**
     * The error the site last reported for this session; null when none was reported.
     */
    public String getLastError() {
        return lastError;
    }
}
