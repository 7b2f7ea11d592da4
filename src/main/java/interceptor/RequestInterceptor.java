package interceptor;

import protocol.EncodedRequest;

/**
 * Sees each encoded request before it is sent and returns the one to send (NetworkConfigBuilder
 * lists them, NetworkClient runs them in order).
 */
public interface RequestInterceptor {
    EncodedRequest intercept(EncodedRequest request) throws Exception;
}
