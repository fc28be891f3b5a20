package com.talrivan.network.talrivan_network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {

    private UrlUtils() {}

    public static String buildGetUrl(String url, Map<String, ?> params, String nullValue) {
        return appendParams(url, params, nullValue);
    }

    public static String buildPostUrl(String url, Map<String, ?> params, String nullValue) {
        return appendParams(url, params, nullValue);
    }

    /**
     * Appends the params, encoded, after any query the url has. A null value is written as
     * nullValue; a null or empty map leaves the url as it is.
     */
    private static String appendParams(String url, Map<String, ?> params, String nullValue) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            Object value = entry.getValue();
            builder.append(separator).append(encode(entry.getKey())).append('=')
                    .append(encode(value == null ? nullValue : String.valueOf(value)));
            separator = '&';
        }
        return builder.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
