/*
 * A test module that ignores its config, stores the uid passed to onUserLogin in loggedIn, and
 * reports whether user login is required from the flag set through the chainable setNeedsLogin.
 * ping always returns "pong".
 */
package com.caltanix.sdk.probe;

import com.caltanix.sdk.BaseModule;

import org.json.JSONObject;

/** A module for the tests, named "probe" in a config set. */
public class CGProbe extends BaseModule {

    private static final CGProbe instance = new CGProbe();
    public String loggedIn;
    private boolean needsLogin;

    public static CGProbe getInstance() {
        return instance;
    }

    public CGProbe setNeedsLogin(boolean needsLogin) {
        this.needsLogin = needsLogin;
        return this;
    }

    @Override
    public void initialize(JSONObject config) {
    }

    @Override
    public boolean isUserLoginRequired() {
        return needsLogin;
    }

    @Override
    public void onUserLogin(String uid) {
        loggedIn = uid;
    }

    public String ping() {
        return "pong";
    }
}
