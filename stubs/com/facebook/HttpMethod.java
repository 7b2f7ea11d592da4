package com.facebook;

/**
 * Stand-in for the Facebook SDK's HttpMethod.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
