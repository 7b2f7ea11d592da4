package pipeline;

import com.caltanix.sdk.network.client.NetworkError;

/**
 * Hears the life of each gateway call.
 */
public interface RequestListener {
    void onReady();

    void onStart(RequestInfo info);

    void onComplete(RequestInfo info, double durationSeconds);

    void onFailure(RequestInfo info, double durationSeconds, NetworkError error);

    void onRetry(RequestInfo info, int attempt, double delaySeconds);
}
