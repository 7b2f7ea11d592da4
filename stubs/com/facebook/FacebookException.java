package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException (Facebook's login and sharing service is not
 * rebuilt here; see AccessToken).
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
