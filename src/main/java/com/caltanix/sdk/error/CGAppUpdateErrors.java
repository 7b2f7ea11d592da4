/*
 * Lists app update error codes 201230020 to 201230030 with their messages, and builds CGSDKError
 * objects from them, optionally with a cause text.
 */
package com.caltanix.sdk.error;

public enum CGAppUpdateErrors implements IErrorCode {
    SDK_NOT_INITIALIZED(201230020, "SDK not initialized"),
    INVALID_ARGUMENT(201230021, "Invalid update argument"),
    CONTEXT_UNAVAILABLE(201230022, "Activity unavailable"),
    NETWORK_ERROR(201230023, "APK download failed"),
    STORAGE_ERROR(201230024, "APK storage error"),
    APK_INVALID(201230025, "Downloaded APK is invalid"),
    INSTALL_ERROR(201230026, "APK installation failed"),
    DOWNLOAD_CANCELLED(201230027, "APK download cancelled"),
    CHANNEL_UPDATE_INFO_ERROR(201230028, "Failed to get channel update info"),
    METHOD_NOT_IMPLEMENTED(201230029, "The method is not implemented"),
    UPDATE_IN_PROGRESS(201230030, "App update is already in progress");

    public final int code;
    public final String msg;

    CGAppUpdateErrors(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static CGSDKError create(CGAppUpdateErrors uniError) {
        return CGSDKError.createError(uniError);
    }

    /**
     * A null or empty cause is not set, so uniCause stays null and toJsonString leaves it out.
     */
    public static CGSDKError create(CGAppUpdateErrors uniError, String cause) {
        CGSDKError error = create(uniError);
        if (cause != null && !cause.isEmpty()) {
            error.setUniCause(cause);
        }
        return error;
    }

    /**
     * Joins message and the throwable's toString into the cause, e.g. "copy" and an exception
     * printing "java.io.IOException: full" give "copy: java.io.IOException: full"; if only one is
     * non-empty it is used alone, and if both are empty no cause is set.
     */
    public static CGSDKError create(CGAppUpdateErrors uniError, String message, Throwable tr) {
        String errorMessage = tr == null ? null : tr.toString();

        if (message != null && !message.isEmpty()) {
            if (errorMessage != null && !errorMessage.isEmpty()) {
                errorMessage = message + ": " + errorMessage;
            } else {
                errorMessage = message;
            }
        }

        return create(uniError, errorMessage);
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
