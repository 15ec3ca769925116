package com.misarel.gsp.android.payment.dc;

import android.app.Activity;

import com.misarel.android.utils.HttpUtil;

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
        HttpUtil.asyncGet(trackUrl + "?" + query, TAG);
    }
}
