package pipeline;

import com.caltanix.sdk.network.client.HttpMethod;

/**
 * What the request listeners are told about a request: its action, the id it is logged under, its
 * method.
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
