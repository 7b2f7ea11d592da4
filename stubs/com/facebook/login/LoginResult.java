package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Stand-in for the Facebook SDK's LoginResult: the new token and what the user granted.
 */
public final class LoginResult {
    private final AccessToken accessToken;
    /**
     * Only toString reads these here; the SDK exposes them via getRecentlyGrantedPermissions and
     * getRecentlyDeniedPermissions.
     */
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> granted, Set<String> denied) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = granted;
        this.recentlyDeniedPermissions = denied;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "LoginResult(user=" + accessToken.getUserId() + ", granted=" + recentlyGrantedPermissions + ", denied=" + recentlyDeniedPermissions + ")";
    }
}
