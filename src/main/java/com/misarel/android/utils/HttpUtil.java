package com.misarel.android.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP GET for the report senders, and a builder for their query strings.
 */
public class HttpUtil {
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * Throws IOException on a network error or a status outside 2xx.
     */
    public static void get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                byte[] buf = new byte[4096];
                while (in.read(buf) >= 0) {
                    // drain the body so that the connection can be reused
                }
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GET on a daemon thread; the outcome is only logged, under tag.
     */
    public static void asyncGet(final String url, final String tag) {
        new DaemonThreadFactory().newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    get(url);
                    Log.v(tag, "Sent: " + url);
                } catch (IOException e) {
                    Log.e(tag, "Unable to send: " + url, e);
                }
            }
        }).start();
    }

    /**
     * Appends URL-encoded pairs, in the order put, to a base URL. A null value is sent empty.
     */
    public static class URLBuilder {
        private final StringBuilder url;
        private char separator;

        public URLBuilder(String base) {
            url = new StringBuilder(base);
            separator = base.indexOf('?') < 0 ? '?' : '&';
        }

        public URLBuilder put(String key, String value) {
            url.append(separator).append(encode(key)).append('=').append(encode(value));
            separator = '&';
            return this;
        }

        public URLBuilder put(Map<String, String> params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
            return this;
        }

        private static String encode(String s) {
            if (s == null) {
                return "";
            }
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return url.toString();
        }
    }
}
