package com.caltanix.sdk.error;

/**
 * An error definition: a fixed code and its message (CGAppUpdateErrors and the other error enums).
 */
public interface IErrorCode {

    int getCode();

    String getMessage();
}
