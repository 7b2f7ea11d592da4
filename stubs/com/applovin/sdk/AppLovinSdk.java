/* Stand-in for AppLovin MAX: only the members the SDK calls. */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * initialize needs the SDK key (the manifest's applovin.sdk.key); with one it answers on the main
 * thread and the SDK is ready; without one it never answers (as MAX only logs). The mediation
 * debugger is a plain screen that prints the settings.
 */
public class AppLovinSdk {
    public static final String VERSION = "13.0.1";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private static volatile boolean initialized;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private String sdkKey;

    private AppLovinSdk() {}

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** For the stand-in's ads: whether initialize has answered. */
    public static boolean isStandInInitialized() { return initialized; }

    public AppLovinSdkSettings getSettings() { return settings; }

    public void initialize(final AppLovinSdkInitializationConfiguration configuration, final SdkInitializationListener listener) {
        if (TextUtils.isEmpty(configuration.sdkKey)) {
            System.out.println("[max] no SDK key: initialization skipped");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sdkKey = configuration.sdkKey;
                initialized = true;
                System.out.println("[max] AppLovin SDK " + VERSION + " initialized, mediation " + configuration.mediationProvider);
                if (listener != null) {
                    listener.onSdkInitialized(new AppLovinSdkConfiguration() {});
                }
            }
        });
    }

    public void showMediationDebugger() {
        System.out.println("[max] mediation debugger screen: SDK " + VERSION + ", key " + sdkKey + ", initialized " + initialized
                + ", user " + settings.userIdentifier + ", muted " + settings.muted + ", extra " + settings.extraParameters);
    }
}
