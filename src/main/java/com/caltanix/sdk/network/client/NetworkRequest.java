package com.caltanix.sdk.network.client;

/**
 * Contract for a network request.
 * <p>
 * {@link #encodeRequestData()} returns the request body bytes.
 */
public interface NetworkRequest {

    /** Action path. */
    String getAction();

    /** Timeout in seconds. */
    double getTimeoutIntervalSeconds();

    /** Request data JSON. */
    byte[] encodeRequestData() throws Exception;
}
