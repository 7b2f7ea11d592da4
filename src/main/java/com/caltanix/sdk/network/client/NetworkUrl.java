/*
 * Wraps an absolute android Uri and compares by that Uri. parse rejects blank input and input with
 * no scheme. newBuilder works on a Uri.Builder created by buildUpon, and build() returns a new
 * NetworkUrl, so the original stays unchanged.
 */
package com.caltanix.sdk.network.client;

import android.net.Uri;

/** Parsed absolute URL handle; query edits go through {@link #newBuilder()}. */
public final class NetworkUrl {

    private final Uri uri;

    private NetworkUrl(Uri uri) {
        this.uri = uri;
    }

    public static NetworkUrl parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            throw new IllegalArgumentException("url required");
        }
        Uri uri = Uri.parse(raw.trim());
        if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
            throw new IllegalArgumentException("absolute URL required: " + raw);
        }
        return new NetworkUrl(uri);
    }

    public UrlBuilder newBuilder() {
        return new UrlBuilder(uri.buildUpon());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NetworkUrl)) {
            return false;
        }
        NetworkUrl other = (NetworkUrl) o;
        return uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    /** Builder that snapshots and mutates the query of a {@link NetworkUrl}. */
    public static final class UrlBuilder {

        private final Uri.Builder uriBuilder;

        UrlBuilder(Uri.Builder uriBuilder) {
            this.uriBuilder = uriBuilder;
        }

        public UrlBuilder addQueryParameter(String key, String value) {
            // appendQueryParameter adds the key again rather than replacing it, so calling it
            // twice with "a" produces a=1&a=2.
            uriBuilder.appendQueryParameter(key, value);
            return this;
        }

        public NetworkUrl build() {
            return new NetworkUrl(uriBuilder.build());
        }
    }
}
