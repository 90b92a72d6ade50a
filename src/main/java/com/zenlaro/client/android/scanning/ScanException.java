package com.zenlaro.client.android.scanning;

/**
 * A scan could not be started.
 */
public class ScanException extends Exception {

    public ScanException(String message) {
        super(message);
    }
}
