package com.misarel.gsp.android.base;

/**
 * Callback type of the asynchronous SKU query in Channel.
 */
public interface CallbackBase<T> {
}
