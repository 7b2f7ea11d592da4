package com.caltanix.sdk.network.crypto;

/**
 * A key or cipher step of the gateway's crypto failed.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
