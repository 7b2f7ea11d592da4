package pipeline;

import com.caltanix.sdk.network.client.HttpMethod;
import com.caltanix.sdk.network.client.NetworkClient;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.RequestOptions;
import com.caltanix.sdk.network.support.NetworkLogger;

import java.util.concurrent.Callable;

/**
 * Runs one HTTP call for the network client. A transport failure (no answer at all) is tried once
 * more after a second, unless the options turn retry off; the retry is logged and told to the
 * client's listeners. A cancelled call is not retried.
 */
public final class RequestRunner {

    static final int MAX_ATTEMPTS = 2;
    static final double RETRY_DELAY_SECONDS = 1.0;

    private RequestRunner() {
    }

    public static <T> T run(RequestOptions options, NetworkClient client, String action, String requestId,
                            HttpMethod method, Callable<T> call) throws NetworkError {
        boolean retry = options == null || !options.retryDisabled;
        for (int attempt = 1; ; attempt++) {
            try {
                return call.call();
            } catch (Exception e) {
                NetworkError error = NetworkError.fromThrowable(e);
                boolean transport = error.getKind() == NetworkError.Kind.unknown || error.getKind() == NetworkError.Kind.noNetwork;
                if (!retry || !transport || attempt >= MAX_ATTEMPTS) {
                    throw error;
                }
                NetworkLogger.getInstance().logRetry(action, attempt, RETRY_DELAY_SECONDS);
                if (client != null) {
                    client.notifyListenersRetry(new RequestInfo(action, requestId, method), attempt, RETRY_DELAY_SECONDS);
                }
                try {
                    Thread.sleep((long) (RETRY_DELAY_SECONDS * 1000));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw NetworkError.cancelled();
                }
            }
        }
    }
}
