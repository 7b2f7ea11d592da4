package protocol;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request as it goes to the gateway (RequestBuilder.encode): its action, its id, and the fields
 * that carry the body, AES-encrypted with a fresh key that is itself RSA-encrypted with the
 * gateway's public key.
 */
public final class EncodedRequest {
    public final String action;
    public final String requestId;
    /** The request's id as the logs and the request listeners name it (the same as requestId). */
    public final String url;
    /** action, request_id, key (the RSA-encrypted AES key) and data (the encrypted body), Base64. */
    public final Map<String, String> fields;

    public EncodedRequest(String action, String requestId, Map<String, String> fields) {
        this.action = action;
        this.requestId = requestId;
        this.url = requestId;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }
}
