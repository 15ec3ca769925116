/*
 * Sends form-encoded POSTs for the GSP SDK. asyncPost does the network work on a new thread,
 * formEncode builds the request body, and deliver passes the outcome to the callback on the given
 * activity's UI thread. status starts at -1 and changes only once a response code arrives, so
 * deliver tells a network failure from an HTTP error by that value alone.
 */
package com.misarel.gsp.android.base.net.http;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * HTTP requests of the GSP SDK, made on a background thread and answered on the UI thread.
 */
public class HttpUtil {
    private static final String TAG = HttpUtil.class.getName();
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * Posts params form-encoded. A 2xx answer goes to onSuccess with its body, any other to
     * onError with its status, message and body, and a network error to onError with -1.
     */
    public static void asyncPost(final Activity activity, final HttpCallback callback,
                                 final String url, final Map<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 if opening the connection, writing the body or reading the status
                // throws.
                int status = -1;
                String message;
                // Stays null on a network error, so onError then gets a null detail.
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        conn.setConnectTimeout(TIMEOUT_MS);
                        conn.setReadTimeout(TIMEOUT_MS);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8");
                        // The body is written and closed before getResponseCode, which sends the
                        // request and reads the status.
                        OutputStream out = conn.getOutputStream();
                        try {
                            out.write(formEncode(params).getBytes("UTF-8"));
                        } finally {
                            out.close();
                        }
                        status = conn.getResponseCode();
                        message = conn.getResponseMessage();
                        // Status 400 and above reads getErrorStream, which can be null and then
                        // gives an empty body; any lower status reads getInputStream.
                        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                        body = in == null ? "" : IOUtils.toString(in, "UTF-8");
                    } finally {
                        // disconnect runs even when reading fails, before the exception reaches
                        // the catch below.
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "POST " + url + " failed", e);
                    // If the body read fails after the status arrived, status keeps its code and
                    // message becomes the exception text.
                    message = e.toString();
                }
                // Reached once on every path, success or failure.
                deliver(activity, callback, status, message, body);
            }
        }).start();
    }

    private static void deliver(Activity activity, final HttpCallback callback, final int status,
                                final String message, final String body) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 2xx is success: 200 goes to onSuccess, while 404 or -1 goes to onError.
                if (status >= 200 && status < 300) {
                    callback.onSuccess(body);
                } else {
                    callback.onError(status, message, body);
                }
            }
        });
    }

    /**
     * Pairs are joined by & in the map's iteration order, with keys and values URL-encoded as
     * UTF-8 and a null value sent as "key=". For example, a="1 2" and b=null give a=1+2&b=.
     */
    private static String formEncode(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
