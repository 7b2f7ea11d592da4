package pipeline;

import protocol.EncodedRequest;

/**
 * Sees, and may replace, each encoded request before it is sent.
 */
public interface RequestInterceptor {
    EncodedRequest intercept(EncodedRequest request) throws Exception;
}
