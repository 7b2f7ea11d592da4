package com.caltanix.sdk.download;

import com.caltanix.sdk.proguardkeep.Proguard;

/** Structured error emitted by the file download module. */
public final class CGFileDownloadError implements Proguard {

    /** Enumerates terminal error categories. */
    public enum Code {
        INVALID_ARGUMENT,
        NETWORK,
        HTTP,
        RESPONSE,
        STORAGE,
        UNKNOWN
    }

    private final Code code;
    private final String message;
    private final int httpCode;
    private final Throwable cause;

    /**
     * A null code becomes UNKNOWN, so getCode never returns null. message and cause may be null,
     * and httpCode is kept exactly as given.
     */
    CGFileDownloadError(Code code, String message, int httpCode, Throwable cause) {
        this.code = code != null ? code : Code.UNKNOWN;
        this.message = message;
        this.httpCode = httpCode;
        this.cause = cause;
    }

    /** Returns the underlying exception when available. */
    public Throwable getCause() {
        return cause;
    }

    /** Returns the normalized error category. */
    public Code getCode() {
        return code;
    }

    /** Returns the HTTP status code. */
    public int getHttpCode() {
        return httpCode;
    }

    /** Returns a human-readable error message. */
    public String getMessage() {
        return message;
    }
}
