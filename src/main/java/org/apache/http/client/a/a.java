package org.apache.http.client.a;

import org.apache.http.client.CookieStore;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * 保存 Cookie 存储的 HTTP 上下文。
 */
public class a extends HttpCoreContext {

    public a() {
        super();
    }

    public a(final HttpContext context) {
        super(context);
    }

    /**
     * 基于新的默认上下文创建实例。
     */
    public static a a() {
        // Wraps a fresh BasicHttpContext instead of an existing context.
        return new a(new org.apache.http.protocol.BasicHttpContext());
    }

    /**
     * Stored under "http.cookie-store". b() reads the same key, so the two must stay in step.
     */
    public void a(final CookieStore cookieStore) {
        setAttribute("http.cookie-store", cookieStore);
    }

    public CookieStore b() {
        return getAttribute("http.cookie-store", CookieStore.class);
    }

}
