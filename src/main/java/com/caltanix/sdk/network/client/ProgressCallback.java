package com.caltanix.sdk.network.client;

/**
 * Upload progress callback.
 */
public interface ProgressCallback {
    /**
     * Receives upload progress passed to BaseNetworkRequest.upload as a double.
     */
    void onProgress(double fraction);
}
