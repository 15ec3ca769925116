package com.misarel.gsp.android.base.net.http;

/**
 * Result of an HttpUtil request, on the UI thread. statusCode is -1 when no response came.
 */
public interface HttpCallback {
    void onSuccess(String response);

    void onError(int statusCode, String message, String detail);
}
