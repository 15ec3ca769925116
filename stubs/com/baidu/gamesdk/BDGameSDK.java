/*
 * Stand-in for Baidu's game SDK (com.baidu.gamesdk.BDGameSDK), a billing service that can't be had
 * here. pay takes no money: it answers unpaid (-30, cancelled) on the main thread.
 */
package com.baidu.gamesdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.platformsdk.PayOrderInfo;

public class BDGameSDK {
    private static final String TAG = "BDGameSDK";

    private static int payResultCode = -30;

    public static void pay(final PayOrderInfo order, String callbackUrl,
                           final IResponse<PayOrderInfo> listener) {
        Log.i(TAG, "pay " + order + ", callback " + callbackUrl);
        final int code = payResultCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(code, code == 0 ? "paid" : "cancelled", order);
            }
        });
    }
}
