package protocol;

import java.util.Map;

/**
 * What the client knows of a response besides its body: the id of the request it answers and its
 * HTTP headers.
 */
public final class ResponseMeta {
    public final String requestId;
    public final Map<String, String> headers;

    public ResponseMeta(String requestId, Map<String, String> headers) {
        this.requestId = requestId;
        this.headers = headers;
    }
}
