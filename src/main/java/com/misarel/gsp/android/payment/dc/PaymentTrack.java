package com.misarel.gsp.android.payment.dc;

import android.app.Activity;
import android.util.Log;

import com.misarel.android.utils.DaemonThreadFactory;
import com.misarel.android.utils.HttpUtil;

import java.io.IOException;

/**
 * Sends a purchase's tracking records to the payment server, in the background.
 */
public class PaymentTrack {
    private static final String TAG = PaymentTrack.class.getName();

    private final String trackUrl;

    /**
     * The activity is the purchase's; the records need only the host and the app id.
     */
    public PaymentTrack(Activity activity, String host, String appId) {
        this.trackUrl = host + "userpayment/dc/" + appId;
    }

    /**
     * query is sent as given; a failure is only logged.
     */
    public void dc(String query) {
        final String url = trackUrl + "?" + query;
        new DaemonThreadFactory().newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.get(url);
                    Log.v(TAG, "Sent payment track: " + url);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to send payment track: " + url, e);
                }
            }
        }).start();
    }
}
