/*
 * Turns a product description in JSON into a payment. pay pulls five required fields and moves to
 * the UI thread, where gspPay opens a transaction on the BAIDU channel and buys the product in
 * CNY. The transaction's four outcomes are folded into PayCallBack's two methods. Success passes
 * the order id through, and every other outcome is reported as a failure tagged by type.
 */
package com.misarel.canon;

import android.util.Log;

import com.misarel.arda.MainActivity;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Transaction;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.ChannelHive;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GspBridge {
    static final String TAG = GspBridge.class.getName();
    /**
     * Created eagerly at class load; getInstance logs on each call and always returns this one
     * object.
     */
    private static final GspBridge instance = new GspBridge();
    public static GspBridge getInstance() {
        Log.i(TAG, "getInstance() ");
        return instance;
    }

    /**
     * Each field must be present, or pay logs and returns without calling payCallBack, so the
     * caller then hears nothing. For example,
     * {"id":"p1","itemNameKey":"gem","amount":"10","platformCoin":"6","itemDescKey":"d"} yields
     * productId p1, count 10 and price string 6.
     */
    public void pay(final String platform, final PayCallBack payCallBack, final String productInfo, final String extendString)
    {
        JSONObject json;
        try {
            json = new JSONObject(productInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "productInfo convert to json met error: productInfo:" + productInfo);
            return;
        }

        final String productId;
        try {
            productId = json.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "id is not exist in productInfo:" + productInfo);
            return;
        }

        final String productName;
        try {
            productName = json.getString("itemNameKey");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "itemNameKey is not exist in productInfo:" + productInfo);
            return;
        }

        final String amountStr;
        try {
            amountStr = json.getString("amount");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "amount is not exist in productInfo:" + productInfo);
            return;
        }
        final String priceStr;
        try {
            priceStr = json.getString("platformCoin");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "platformCoin is not exist in productInfo:" + productInfo);
            return;
        }
        final String description;
        try {
            description = json.getString("itemDescKey");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "itemDescKey is not exist in productInfo:" + productInfo);
            return;
        }
        // MainActivity.mainActivity must be set before pay is called. runOnUiThread posts the work
        // unless the caller is already on the UI thread, so the callback can fire after pay
        // returns.
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gspPay(productId, productName, priceStr, amountStr, description,
                        extendString, payCallBack);
            }
        });
    }

    private void gspPay(String productId, String productName, String priceStr, String amountStr,
            String description, String extendString, final PayCallBack payCallBack) {

        // platformCoin becomes the price: "6" gives 6.0, while null, empty or blank text leaves
        // 0.0.
        double price = 0.0;
        if (priceStr != null && !priceStr.trim().equals(""))
            price = Double.parseDouble(priceStr);
        PaymentAgent agent = PaymentAgent.getInstance();
        try {
            // The amount, name and description go to the channel as parameters, not into buy.
            Map<String, String> channelParams = new HashMap<String, String>();
            channelParams.put("product_name", productName);
            channelParams.put("product_count", amountStr);
            channelParams.put("pay_description", description);
            Transaction t = agent
                    .startTransaction(
                            ChannelHive.ChannelId.BAIDU,
                            channelParams, MainActivity.mainActivity);

            // extendString is passed through to buy unchanged.
            t.buy(productId,
                    price,
                    "CNY",
                    extendString,
                    new TransactionCallback() {
                        @Override
                        public void onSuccess(String orderId) {
                            payCallBack.onSuccess(orderId);
                        }

                        @Override
                        public void onFailed(GspErrorCode errorCode, String message) {
                            // The GspErrorCode is dropped; only the message reaches the callback.
                            payCallBack.onFailed("onFail", message);

                        }

                        @Override
                        public void onAbort(String orderId) {
                            // For abort and pending, the type names the outcome and the order id
                            // arrives in the message argument.
                            payCallBack.onFailed("onAbort", orderId);
                        }

                        @Override
                        public void onPending(String orderId) {
                            payCallBack.onFailed("onPending", orderId);
                        }
                    });
        } catch (Exception e) {
            // An exception from startTransaction or buy is reported as a failure.
            e.printStackTrace();
            payCallBack.onFailed("onFail", e.getMessage());
        }
    }
}
