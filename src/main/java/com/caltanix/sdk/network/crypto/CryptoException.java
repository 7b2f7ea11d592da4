package com.caltanix.sdk.network.crypto;

/**
 * A failure of the network client's cryptography (key parsing, RSA, AES, signatures).
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
