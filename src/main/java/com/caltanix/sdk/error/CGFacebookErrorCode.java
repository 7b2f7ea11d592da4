/*
 * Each constant pairs a fixed numeric code with a message, and the IErrorCode getters return those
 * two final fields unchanged.
 */
package com.caltanix.sdk.error;

/**
 * Facebook sub-module codes (the anonymous id lookup), 200041001 onwards.
 */
public enum CGFacebookErrorCode implements IErrorCode {
    REFLECT_GET_ANON_ID_FAILED(200041001, "Failed to get the Facebook anonymous id"),
    NO_ACTIVE_CONTEXT(200041002, "No active context");

    /**
     * Set once by the constructor and public, so callers may read it directly as well as through
     * getCode.
     */
    public final int code;
    public final String msg;

    CGFacebookErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return msg;
    }
}
