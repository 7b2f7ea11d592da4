package protocol;

import java.util.Map;

/**
 * What the parser knows of a response besides its body: the request's id and the reply headers.
 */
public final class ResponseMeta {
    public final String requestId;
    public final Map<String, String> headers;

    public ResponseMeta(String requestId, Map<String, String> headers) {
        this.requestId = requestId;
        this.headers = headers;
    }
}
