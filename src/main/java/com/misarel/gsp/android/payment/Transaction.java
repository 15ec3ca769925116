/*
 * Binds one channel to the parameters and activity of a single purchase; buy forwards each call to
 * that channel with them.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;

import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;

import java.util.Map;

/**
 * A purchase on one channel, with the channel's parameters and the activity it runs in.
 */
public class Transaction {
    private final Channel channel;
    private final Map<String, String> channelParams;
    private final Activity activity;

    /**
     * Package-private; PaymentAgent.startTransaction passes only a channel it found.
     */
    Transaction(Channel channel, Map<String, String> channelParams, Activity activity) {
        this.channel = channel;
        this.channelParams = channelParams;
        this.activity = activity;
    }

    /**
     * productId reaches the channel as goodsName, and the activity is passed as the channel's
     * Context.
     */
    public void buy(String productId, double price, String currency, String extend,
                    TransactionCallback callback) throws GspException {
        channel.buy(productId, price, currency, extend, channelParams, activity, callback);
    }
}
