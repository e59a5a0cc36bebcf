package org.apache.http.client.b;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 由各个组件构建或解析 URI。
 */
public class a {
    /**
     * Components are held both raw and decoded. When building, a raw value always wins over its
     * decoded counterpart, which is encoded only when used.
     */
    private String a_4;
    private String b_3;
    private String c;
    private String f;
    private int g;
    private String e;
    private String d;
    private String i;
    private String h;
    private String j;
    private List <NameValuePair> k;
    private String l;
    private String n;
    private String m;

    public a() {
        super();
        // -1 marks "no port"; b() writes a port only when it is 0 or more.
        this.g = -1;
    }

    /**
     * Construct an instance from the string which must be a valid URI.
     *
     * @param uri a valid URI string
     * @throws URISyntaxException
     */
    public a(final String uri) throws URISyntaxException {
        super();
        // Parsing goes through java.net.URI, so an invalid string throws before any field is set.
        a(new URI(uri));
    }

    private String a(final String userInfo) {
        return b.b(userInfo, org.apache.http.Consts.UTF_8);
    }

    private String a(final List<NameValuePair> params) {
        return URLEncodedUtils.format(params, org.apache.http.Consts.UTF_8);
    }

    private List<NameValuePair> a(final String query, final Charset charset) {
        // A null or empty query gives null, not an empty list.
        return query != null && query.length() > 0 ? URLEncodedUtils.parse(query, charset) : null;
    }

    /**
     * Parse URI parts
     * @param uri URI
     */
    private void a(final URI uri) {
        this.a_4 = uri.getScheme();
        this.b_3 = uri.getRawSchemeSpecificPart();
        this.c = uri.getRawAuthority();
        this.f = uri.getHost();
        this.g = uri.getPort();
        this.e = uri.getRawUserInfo();
        this.d = uri.getUserInfo();
        this.i = uri.getRawPath();
        this.h = uri.getPath();
        this.j = uri.getRawQuery();
        this.k = a(uri.getRawQuery(), org.apache.http.Consts.UTF_8);
        this.n = uri.getRawFragment();
        this.m = uri.getFragment();
    }

    private String b() {
        final StringBuilder sb = new StringBuilder();
        if (this.a_4 != null) {
            sb.append(this.a_4).append(':');
        }
        // A raw scheme-specific part replaces authority, host, path and query entirely; only the
        // fragment is appended after it.
        if (this.b_3 != null) {
            sb.append(this.b_3);
        } else {
            if (this.c != null) {
                sb.append("//").append(this.c);
            } else if (this.f != null) {
                sb.append("//");
                if (this.e != null) {
                    sb.append(this.e).append("@");
                } else if (this.d != null) {
                    sb.append(a(this.d)).append("@");
                }
                if (org.apache.http.conn.util.InetAddressUtils.isIPv6Address(this.f)) {
                    sb.append("[").append(this.f).append("]");
                } else {
                    sb.append(this.f);
                }
                if (this.g >= 0) {
                    sb.append(":").append(this.g);
                }
            }
            if (this.i != null) {
                // Leading slashes are collapsed so that a path such as "//x" cannot be read back
                // as an authority.
                sb.append(d(this.i));
            } else if (this.h != null) {
                sb.append(b(d(this.h)));
            }
            if (this.j != null) {
                sb.append("?").append(this.j);
            } else if (this.k != null) {
                sb.append("?").append(a(this.k));
            } else if (this.l != null) {
                sb.append("?").append(c(this.l));
            }
        }
        if (this.n != null) {
            sb.append("#").append(this.n);
        } else if (this.m != null) {
            sb.append("#").append(c(this.m));
        }
        return sb.toString();
    }

    private String b(final String path) {
        return b.d(path, org.apache.http.Consts.UTF_8);
    }

    private String c(final String part) {
        return b.c(part, org.apache.http.Consts.UTF_8);
    }

    // 将开头的多个 '/' 合并为一个
    private static String d(final String s) {
        if (s == null) {
            return null;
        }
        // Example: "///a" counts 3 slashes and keeps "/a"; "/a" and "" come back unchanged.
        int count = 0;
        while (count < s.length() && s.charAt(count) == '/') {
            count++;
        }
        return (count > 1) ? s.substring(count - 1) : s;
    }

    public URI a() throws URISyntaxException {
        // The built string is parsed again, so a malformed combination of parts throws here.
        return new URI(b());
    }

    /**
     * Add parameter
     * 添加参数
     * @param param the parameter to add.
     */
    public a a(final String param, final String value) {
        // Parameters accumulate; adding a name that already exists keeps both entries.
        if (this.k == null) {
            this.k = new ArrayList<NameValuePair>();
        }
        this.k.add(new BasicNameValuePair(param, value));
        // Clearing the raw query, the raw scheme-specific part and l makes b() rebuild the query
        // from k. Otherwise those values would take precedence and the new parameter would not
        // appear.
        this.j = null;
        this.b_3 = null;
        this.l = null;
        return this;
    }

    @Override
    public String toString() {
        return b();
    }

}
