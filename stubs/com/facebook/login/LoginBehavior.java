package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginBehavior (see com.facebook.AccessToken).
 */
public enum LoginBehavior {
    NATIVE_WITH_FALLBACK, WEB_ONLY
}
