package pipeline;

import protocol.ParsedResponse;

/**
 * Sees, and may replace, each parsed response before it is checked and decoded.
 */
public interface ResponseInterceptor {
    ParsedResponse intercept(ParsedResponse response) throws Exception;
}
