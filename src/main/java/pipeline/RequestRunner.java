package pipeline;

import app.http.HttpResponse2;

import com.caltanix.sdk.network.client.HttpMethod;
import com.caltanix.sdk.network.client.NetworkClient;
import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.RequestOptions;

import java.util.concurrent.Callable;

/**
 * Runs one HTTP attempt of a gateway call, turning whatever it throws into a NetworkError.
 */
public final class RequestRunner {

    private RequestRunner() {
    }

    public static HttpResponse2 run(RequestOptions options, NetworkClient client, String action, String url,
                                    HttpMethod method, Callable<HttpResponse2> attempt) throws NetworkError {
        try {
            return attempt.call();
        } catch (Exception e) {
            throw NetworkError.fromThrowable(e);
        }
    }
}
