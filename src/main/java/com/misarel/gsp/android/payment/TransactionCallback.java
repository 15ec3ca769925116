package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.base.GspErrorCode;

/**
 * Outcome of a purchase started by Transaction.buy.
 */
public interface TransactionCallback {
    void onSuccess(String orderId);

    void onFailed(GspErrorCode errorCode, String message);

    void onAbort(String orderId);

    void onPending(String orderId);
}
