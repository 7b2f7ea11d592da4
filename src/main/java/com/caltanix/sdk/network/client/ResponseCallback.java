package com.caltanix.sdk.network.client;

/**
 * Callback for request success or failure.
 */
public interface ResponseCallback<T> {
    /**
     * One method per outcome; every failure arrives as a NetworkError.
     */
    void onSuccess(T response);
    void onError(NetworkError error);
}
