/*
 * Reports a payment outcome: an order id on success, otherwise a failure type and message.
 */
package com.misarel.canon;

public interface PayCallBack {
    void onSuccess(String orderId);
    void onFailed(String type, String message);
}
