package com.misarel.gsp.android.exception;

/**
 * A GSP call that could not be carried out.
 */
public class GspException extends Exception {
    public GspException(String message) {
        super(message);
    }
}
