/*
 * Each constant carries a fixed numeric code and a short message, and getCode and getMessage
 * return them unchanged through IErrorCode, so callers can handle these errors like those of any
 * other error enum.
 */
package com.caltanix.sdk.error;

/**
 * Daldazo codes run from 200041001 to 200041013.
 */
public enum DALDAZOErrorCode implements IErrorCode {
    /**
     * Every code is given explicitly, so reordering the constants leaves each code as it is; here
     * they rise by one in declaration order.
     */
    DALDAZO_MODULE_NOT_INSTALLED(200041001, "Daldazo module not installed"),
    DALDAZO_USER_NOT_LOGIN(200041002, "User not logged in"),
    DALDAZO_WEBVIEW_ALREADY_OPEN(200041003, "Daldazo page already open"),
    DALDAZO_WEB_LOAD_FAILED(200041004, "Daldazo page failed to load"),
    DALDAZO_WEB_LOAD_CANCEL(200041005, "Daldazo page load canceled"),
    DALDAZO_NETWORK_REQUEST_FAILED(200041006, "Network request failed"),
    DALDAZO_INVALID_SERVER_RESPONSE(200041007, "Invalid server response"),
    DALDAZO_INVALID_SERVER_RESPONSE_KEY(200041008, "Server response misses a key"),
    DALDAZO_INVALID_PARAMS(200041009, "Invalid parameters"),
    DALDAZO_OTHER_MODULE_NOT_INSTALL(200041010, "Required module not installed"),
    DALDAZO_INVALID_FPCS_CONFIG(200041011, "Invalid FPCS configuration"),
    DALDAZO_OPEN_URL_FAILED(200041012, "Failed to open URL"),
    DALDAZO_UNBIND_FAILED(200041013, "Unbind failed");

    public final int code;
    public final String msg;

    /**
     * Both fields are final, so this constructor is their only writer and each constant's pair
     * never changes.
     */
    DALDAZOErrorCode(int code, String msg) {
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
