/*
 * Declares what each payment channel must offer. There are asynchronous calls that report through
 * TransactionCallback or CallbackBase, blocking Sync counterparts that return a result or throw,
 * and hooks that mirror the host activity's lifecycle. Every payment call takes the channelParams
 * map that a Transaction carries.
 */
package com.misarel.gsp.android.payment.channel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;

import java.util.List;
import java.util.Map;

/**
 * A payment channel. Each implementation registers itself with ChannelHive when its class loads.
 */
public interface Channel {
    void recharge(Map<String, String> channelParams, int coinAmount, String extend, Context context,
                  TransactionCallback callback) throws GspException;

    /**
     * Transaction.buy calls this with its productId as goodsName and its activity as context.
     */
    void buy(String goodsName, double price, String currency, String extend,
             Map<String, String> channelParams, Context context, TransactionCallback callback)
            throws GspException;

    void getBalance(Map<String, String> channelParams, Context context, TransactionCallback callback)
            throws GspException;

    /**
     * Blocking counterpart of buy that returns its result instead of reporting it; none of the
     * Sync methods takes a Context.
     */
    DataResult<Map<String, Object>> buySync(String goodsName, double price, String currency,
                                            String extend, Map<String, String> channelParams)
            throws GspException;

    /**
     * Returns the balance directly, where getBalance reports through a TransactionCallback.
     */
    int getBalanceSync(Map<String, String> channelParams) throws GspException;

    /**
     * Results arrive through callback; getValidSkuListSync returns the same list type instead.
     */
    void getValidSkuList(Map<String, String> channelParams, List<String> filterSkuIds, String locale,
                         Context context, CallbackBase<List<Sku>> callback) throws GspException;

    List<Sku> getValidSkuListSync(Map<String, String> channelParams, List<String> filterSkuIds,
                                  String locale) throws GspException;

    /**
     * Hooks named after the host activity's lifecycle, taking the same arguments.
     */
    void onCreate(Context context);

    void onStart();

    void onStop();

    void onDestroy();

    Dialog onCreateDialog(int id);

    void onRestart();

    /**
     * Takes the activity-result arguments unchanged and answers with a boolean.
     */
    boolean allowActivityResult(int requestCode, int resultCode, Intent data);
}
