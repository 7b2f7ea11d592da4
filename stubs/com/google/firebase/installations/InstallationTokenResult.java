package com.google.firebase.installations;

/**
 * Stand-in for a Firebase Installations token (Google's service, not rebuilt here).
 */
public class InstallationTokenResult {

    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
