package org.apache.http.client.b;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;

/**
 * Percent-encoders for the URI parts a() builds: user info, free URI text (query, fragment) and
 * path. Each byte of the text in the given charset that is not a safe character becomes "%XX".
 */
public class b {

    private static final BitSet UNRESERVED = new BitSet(256);
    private static final BitSet USERINFO = new BitSet(256);
    private static final BitSet URIC = new BitSet(256);
    private static final BitSet PATH = new BitSet(256);

    static {
        for (int i = 'a'; i <= 'z'; i++) {
            UNRESERVED.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            UNRESERVED.set(i);
        }
        for (int i = '0'; i <= '9'; i++) {
            UNRESERVED.set(i);
        }
        set(UNRESERVED, "_-!.~'()*");
        USERINFO.or(UNRESERVED);
        set(USERINFO, ",;:$&+=");
        URIC.or(UNRESERVED);
        set(URIC, ";/?:@&=+$,[]");
        PATH.or(UNRESERVED);
        set(PATH, ";:@&=+$,/");
    }

    private static void set(final BitSet bits, final String chars) {
        for (int i = 0; i < chars.length(); i++) {
            bits.set(chars.charAt(i));
        }
    }

    private static String encode(final String content, final Charset charset, final BitSet safe) {
        if (content == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        final ByteBuffer bb = charset.encode(content);
        while (bb.hasRemaining()) {
            final int b = bb.get() & 0xff;
            if (safe.get(b)) {
                sb.append((char) b);
            } else {
                sb.append('%');
                sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
        }
        return sb.toString();
    }

    /** User info. */
    static String b(final String content, final Charset charset) {
        return encode(content, charset, USERINFO);
    }

    /** Query text and fragment. */
    static String c(final String content, final Charset charset) {
        return encode(content, charset, URIC);
    }

    /** Path; "/" is kept. */
    static String d(final String content, final Charset charset) {
        return encode(content, charset, PATH);
    }

}
