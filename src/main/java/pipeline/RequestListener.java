package pipeline;

import com.caltanix.sdk.network.client.NetworkError;

/**
 * Hears the network client's requests: ready once configured, then start, retry, and complete or
 * failure per request.
 */
public interface RequestListener {
    void onReady();

    void onStart(RequestInfo info);

    void onRetry(RequestInfo info, int attempt, double delaySeconds);

    void onComplete(RequestInfo info, double durationSeconds);

    void onFailure(RequestInfo info, double durationSeconds, NetworkError error);
}
