package com.caltanix.sdk.network.client;

/**
 * The HTTP methods a request goes out with; the raw value is the method's name on the wire.
 */
public enum HttpMethod {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE");

    private final String rawValue;

    HttpMethod(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
