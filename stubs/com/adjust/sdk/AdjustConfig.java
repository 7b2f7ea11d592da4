/*
 * Carries the app token, the environment, the options and the listeners that Adjust.initSdk reads.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.List;

/* Stand-in for the Adjust SDK (attribution service, v5 API; not rebuilt here): see Adjust.java. */
public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    LogLevel logLevel = LogLevel.INFO;
    boolean sendInBackground;
    List<String> urlStrategyDomains;
    boolean useSubdomains;
    boolean isDataResidency;
    String fbAppId;
    String defaultTracker;
    boolean costDataInAttribution;
    OnDeferredDeeplinkResponseListener onDeferredDeeplinkResponseListener;
    OnEventTrackingSucceededListener onEventTrackingSucceededListener;
    /**
     * The two failure listeners and the log, background, URL, Facebook and cost-data options are
     * only stored here, and this stub never calls or reads them, while Adjust applies the options
     * and calls the failure listeners when tracking fails.
     */
    OnEventTrackingFailedListener onEventTrackingFailedListener;
    OnSessionTrackingSucceededListener onSessionTrackingSucceededListener;
    OnSessionTrackingFailedListener onSessionTrackingFailedListener;
    OnAttributionChangedListener onAttributionChangedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void enableSendingInBackground() {
        sendInBackground = true;
    }

    public void setUrlStrategy(List<String> domains, boolean useSubdomains, boolean isDataResidency) {
        this.urlStrategyDomains = domains;
        this.useSubdomains = useSubdomains;
        this.isDataResidency = isDataResidency;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setDefaultTracker(String defaultTracker) {
        this.defaultTracker = defaultTracker;
    }

    public void enableCostDataInAttribution() {
        costDataInAttribution = true;
    }

    public void setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener listener) {
        this.onDeferredDeeplinkResponseListener = listener;
    }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) {
        this.onEventTrackingSucceededListener = listener;
    }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
        this.onEventTrackingFailedListener = listener;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        this.onSessionTrackingSucceededListener = listener;
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
        this.onSessionTrackingFailedListener = listener;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.onAttributionChangedListener = listener;
    }
}
