package com.misarel.gsp.android.base;

/**
 * Result codes of the GSP SDK.
 */
public enum GspErrorCode {
    SUCCESS(0),
    UNKNOWN(1),
    TRANSACTION_INIT_FAILURE(1001);

    private final int value;

    GspErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
