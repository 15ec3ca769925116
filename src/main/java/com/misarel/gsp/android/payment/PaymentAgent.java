package com.misarel.gsp.android.payment;

import android.app.Activity;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;

import java.util.Map;

/**
 * Starts purchases on the registered payment channels.
 */
public class PaymentAgent {
    private static final PaymentAgent instance = new PaymentAgent();

    public static PaymentAgent getInstance() {
        return instance;
    }

    /**
     * The payment server of the node chosen in GspEnvironment.init, ending in "/".
     */
    public static String getPaymentHost() {
        return GspMetaHive.getInstance().getPaymentHost();
    }

    /**
     * Throws when the channel did not register (its class or SDK is absent).
     */
    public Transaction startTransaction(ChannelHive.ChannelId channelId,
                                        Map<String, String> channelParams, Activity activity)
            throws GspException {
        Channel channel = ChannelHive.findChannel(channelId);
        if (channel == null) {
            throw new GspException("Payment channel " + channelId + " is not available");
        }
        return new Transaction(channel, channelParams, activity);
    }
}
