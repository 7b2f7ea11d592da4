package pipeline;

import com.caltanix.sdk.network.client.HttpMethod;

/**
 * What request listeners are told about one gateway call.
 */
public final class RequestInfo {
    public final String action;
    public final String url;
    public final HttpMethod method;

    public RequestInfo(String action, String url, HttpMethod method) {
        this.action = action;
        this.url = url;
        this.method = method;
    }
}
