package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's value (Google's service, not rebuilt here): one
 * parameter's value as text.
 */
public interface FirebaseRemoteConfigValue {

    String asString();
}
