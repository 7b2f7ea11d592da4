/*
 * Defines web cashier error codes 200031001 to 200031009 with English messages and exposes them
 * through IErrorCode, so CGSDKError can take them. Several launch failures share the message
 * "Failed to launch cashier", so only the code tells them apart.
 */
package com.caltanix.sdk.error;

public enum CGWebPayErrorCode implements IErrorCode{
    IAP_NOT_INITIALIZED(200031001, "Cashier initialization failed"),
    PRODUCT_IDS_EMPTY(200031002, "Cashier initialization failed due to empty product list"),
    FPCS_CONFIG_MISSING(200031003, "FPCS configuration missing"),
    SERVER_EMPTY_LIST(200031004, "Server returned empty list"),
    INIT_REQUEST_FAILED(200031005, "Cashier initialization request failed"),
    NOT_INITIALIZED(200031006, "Failed to launch cashier"),
    PRODUCT_NOT_FOUND(200031007, "Failed to launch cashier"),
    MISSING_REQUIRED_PARAMS(200031008, "Failed to launch cashier"),
    CASHIER_REQUEST_FAILED(200031009, "Failed to launch cashier");


    /**
     * Public and final, so callers can read code and msg directly or through the getters.
     */
    public final int code;
    public final String msg;

    CGWebPayErrorCode(int code, String msg) {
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
