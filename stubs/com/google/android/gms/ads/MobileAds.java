/* Stand-in for Google Mobile Ads (AdMob): only the members the SDK calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

/**
 * Initializing marks the SDK ready (answered on the main thread, like the service). The ad
 * inspector is a plain screen: it prints what it shows and closes.
 */
public class MobileAds {
    static final String VERSION = "24.4.0";
    private static volatile boolean initialized;
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                System.out.println("[admob] Mobile Ads SDK " + VERSION + " initialized, test devices "
                        + requestConfiguration.testDeviceIds);
                if (listener != null) {
                    final AdapterStatus ready = new AdapterStatus() {
                        @Override
                        public State getInitializationState() { return State.READY; }

                        @Override
                        public String getDescription() { return "Ready"; }
                    };
                    listener.onInitializationComplete(new InitializationStatus() {
                        @Override
                        public Map<String, AdapterStatus> getAdapterStatusMap() {
                            // Always one adapter reported READY; the real SDK lists each mediation
                            // adapter with its own state.
                            return Collections.singletonMap("com.google.android.gms.ads.MobileAds", ready);
                        }
                    });
                }
            }
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * Returns a String here; the SDK's getVersion returns a VersionInfo object.
     */
    public static String getVersion() { return VERSION; }

    public static void openAdInspector(Context context, final OnAdInspectorClosedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only initialization is checked; this stub never reports the SDK's other
                // inspector errors, such as not being in test mode.
                if (!initialized) {
                    listener.onAdInspectorClosed(new AdInspectorError(0, "The Mobile Ads SDK is not initialized", "com.google.android.gms.ads"));
                    return;
                }
                System.out.println("[admob] ad inspector screen: SDK " + VERSION + ", ad units loaded this session "
                        + StandInFullScreenAd.loadedUnits());
                System.out.println("[admob] ad inspector closed");
                listener.onAdInspectorClosed(null);
            }
        });
    }
}
