package com.caltanix.sdk.bi.biException;

/**
 * Thrown when a session_end event is built before any session was started.
 */
public class UnRunSessionStartExcption extends RuntimeException {

    public UnRunSessionStartExcption() {
        super("session_end without a started session");
    }
}
