package com.caltanix.sdk.network.client;

/**
 * The HTTP verbs a gateway request can go out with.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE;

    /**
     * The verb as it goes on the wire, e.g. "POST".
     */
    public String getRawValue() {
        return name();
    }
}
