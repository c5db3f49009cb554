/*
 * Percent-encodes one value for a URL query as UTF-8, and returns the value unchanged if that
 * charset is refused.
 */
package com.braroto.cmf.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class HttpUtils {

    private HttpUtils() {
    }

    public static String getEncodedParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
