package protocol;

import java.util.Map;

/**
 * A gateway request ready to send: its path (the action under the gateway's address), its id,
 * JSON body and headers.
 */
public final class EncodedRequest {
    public final String url;
    public final String requestId;
    public final byte[] body;
    public final String contentType;
    public final Map<String, String> headers;

    public EncodedRequest(String url, String requestId, byte[] body, String contentType, Map<String, String> headers) {
        this.url = url;
        this.requestId = requestId;
        this.body = body;
        this.contentType = contentType;
        this.headers = headers;
    }
}
