/*
 * Builds the scopes and server client id that sign-in uses, starting from openid and profile; each
 * request call overwrites the client id, where Google Sign-In rejects a second, different one.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google Sign-In's GoogleSignInOptions, with the member names the SDK calls
 * (obfuscated): l = DEFAULT_SIGN_IN, b1() = getScopeArray(); Builder.d = requestIdToken,
 * Builder.b = requestEmail.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions l = new Builder().build();

    final Set<Scope> scopes;
    final String serverClientId;
    final boolean idTokenRequested;
    final boolean serverAuthCodeRequested;

    private GoogleSignInOptions(Builder builder) {
        scopes = new LinkedHashSet<>(builder.scopes);
        serverClientId = builder.serverClientId;
        idTokenRequested = builder.idTokenRequested;
        serverAuthCodeRequested = builder.serverAuthCodeRequested;
    }

    public Scope[] b1() {
        return scopes.toArray(new Scope[0]);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private String serverClientId;
        private boolean idTokenRequested;
        private boolean serverAuthCodeRequested;

        private Builder() {
            scopes.add(new Scope("openid"));
            scopes.add(new Scope("profile"));
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            serverClientId = options.serverClientId;
            idTokenRequested = options.idTokenRequested;
            serverAuthCodeRequested = options.serverAuthCodeRequested;
        }

        /**
         * forceCodeForRefreshToken is ignored here.
         */
        public Builder requestServerAuthCode(String clientId, boolean forceCodeForRefreshToken) {
            serverClientId = clientId;
            serverAuthCodeRequested = true;
            return this;
        }

        /** requestIdToken */
        public Builder d(String clientId) {
            serverClientId = clientId;
            idTokenRequested = true;
            return this;
        }

        /** requestEmail */
        public Builder b() {
            scopes.add(new Scope("email"));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
