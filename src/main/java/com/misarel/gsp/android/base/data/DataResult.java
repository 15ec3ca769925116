package com.misarel.gsp.android.base.data;

/**
 * Result type of Channel.buySync.
 */
public class DataResult<T> {
}
