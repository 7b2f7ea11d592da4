package com.caltanix.sdk.utils.external.network;

/**
 * A downloaded file whose MD5 is not the expected one.
 */
public class MD5Exception extends Exception {

    public MD5Exception(String message) {
        super(message);
    }
}
