/*
 * Collects settings for the network client in public fields that callers read directly. The
 * constructor needs a context and, as a side effect, initializes the PublicKeyStore singleton and
 * sets its override PEM from the namespace. The remaining setters only store a value and return
 * this for chaining. Only the namespace passed to the constructor reaches PublicKeyStore; calling
 * setNamespace later changes this field alone.
 */
package com.caltanix.sdk.network.client;

import android.content.Context;

import app.crypto.PublicKeyStore;
import app.http.HttpClient;
import com.caltanix.sdk.network.support.NetworkLogger;
import interceptor.RequestInterceptor;
import interceptor.ResponseInterceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for network configuration.
 */
public final class NetworkConfigBuilder {

    public final List<NetworkUrl> fallbackUrls = new ArrayList<>();
    public final List<RequestInterceptor> requestInterceptors = new ArrayList<>();
    public final List<ResponseInterceptor> responseInterceptors = new ArrayList<>();
    public final Context appContext;
    public final NetworkUrl baseUrl;
    public final String apiVersion;
    public NetworkUrl overrideUrl;
    public String pathPrefix;
    public String namespace;
    /**
     * Starts at the shared 20-second default until a caller assigns another value.
     */
    public double timeoutSeconds = NetworkDefaults.REQUEST_TIMEOUT_SECONDS;
    public HttpClient httpClient;
    public NetworkLogger.Level logLevel = NetworkLogger.Level.info;
    public String contentType = NetworkDefaults.DEFAULT_CONTENT_TYPE;
    public byte[] body;

    public NetworkConfigBuilder(Context context, NetworkUrl baseUrl, RequestContext dimensionProvider) {
        // Fills in the API version "1.0" and an empty namespace, so PublicKeyStore receives "" as
        // its override PEM.
        this(context, baseUrl, NetworkDefaults.DEFAULT_API_VERSION, "", dimensionProvider);
    }

    public NetworkConfigBuilder(Context context, NetworkUrl baseUrl, String apiVersion, String namespace, RequestContext dimensionProvider) {
        if (context == null) {
            // Fails early, because both getApplicationContext() and PublicKeyStore initialization
            // below need a real context.
            throw new IllegalArgumentException("context required");
        }
        // Stores the application context rather than the passed context, so the builder does not
        // hold onto a short-lived component.
        this.appContext = context.getApplicationContext();
        this.baseUrl = baseUrl;
        this.apiVersion = apiVersion;
        this.namespace = namespace;
        PublicKeyStore.getInstance().init(appContext);
        // A null namespace becomes "", so setOverridePem never receives null.
        PublicKeyStore.getInstance().setOverridePem(namespace == null ? "" : namespace);
    }

    public NetworkConfigBuilder setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public NetworkConfigBuilder setOverrideUrl(NetworkUrl overrideUrl) {
        this.overrideUrl = overrideUrl;
        return this;
    }

    /**
     * Custom URL path prefix.
     */
    public NetworkConfigBuilder setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        return this;
    }

    public NetworkConfigBuilder setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }
}
