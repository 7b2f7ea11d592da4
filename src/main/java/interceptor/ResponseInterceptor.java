package interceptor;

import protocol.ParsedResponse;

/**
 * Sees each parsed response before it is validated and decoded, and returns the one to use.
 */
public interface ResponseInterceptor {
    ParsedResponse intercept(ParsedResponse response) throws Exception;
}
