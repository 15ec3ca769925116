package com.misarel.gsp.android.payment;

/**
 * An item of a channel's SKU list (Channel.getValidSkuList).
 */
public class Sku {
}
