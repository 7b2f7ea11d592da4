/* Stand-in for Google Mobile Ads (AdMob): only the members the SDK calls. */
package com.google.android.gms.ads.rewarded;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a buffer of loaded rewarded ads per preload id, filled up to the configured size. Polling
 * takes one ad; when the buffer runs empty the callback hears onAdsExhausted and the buffer is
 * refilled.
 */
public final class RewardedAdPreloader {
    private static final Map<String, ArrayDeque<RewardedAd>> BUFFERS = new HashMap<>();
    private static final Map<String, PreloadConfiguration> CONFIGS = new HashMap<>();
    private static final Map<String, PreloadCallbackV2> CALLBACKS = new HashMap<>();

    private RewardedAdPreloader() {}

    public static synchronized boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        if (CONFIGS.containsKey(preloadId)) {
            return false;
        }
        CONFIGS.put(preloadId, configuration);
        CALLBACKS.put(preloadId, callback);
        BUFFERS.put(preloadId, new ArrayDeque<RewardedAd>());
        fill(preloadId);
        return true;
    }

    private static void fill(final String preloadId) {
        // No network load happens: once the unit id passes the check, every missing ad is created
        // in one main-thread task and onAdPreloaded is called once for the whole buffer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PreloadConfiguration configuration;
                PreloadCallbackV2 callback;
                synchronized (RewardedAdPreloader.class) {
                    configuration = CONFIGS.get(preloadId);
                    callback = CALLBACKS.get(preloadId);
                }
                LoadAdError error = RewardedAd.check(configuration.getAdUnitId());
                if (error != null) {
                    callback.onAdFailedToPreload(preloadId, error);
                    return;
                }
                synchronized (RewardedAdPreloader.class) {
                    ArrayDeque<RewardedAd> buffer = BUFFERS.get(preloadId);
                    while (buffer.size() < configuration.getBufferSize()) {
                        buffer.add(new RewardedAd(configuration.getAdUnitId()));
                    }
                }
                System.out.println("[admob] preloaded " + configuration.getBufferSize() + " rewarded ads for " + preloadId);
                callback.onAdPreloaded(preloadId, new ResponseInfo(null));
            }
        });
    }

    public static synchronized boolean isAdAvailable(String preloadId) {
        ArrayDeque<RewardedAd> buffer = BUFFERS.get(preloadId);
        return buffer != null && !buffer.isEmpty();
    }

    public static RewardedAd pollAd(String preloadId) {
        RewardedAd ad;
        PreloadCallbackV2 callback;
        synchronized (RewardedAdPreloader.class) {
            ArrayDeque<RewardedAd> buffer = BUFFERS.get(preloadId);
            ad = buffer == null ? null : buffer.poll();
            // The buffer is refilled only after a poll empties it; a poll that leaves ads behind
            // starts no load.
            if (ad == null || !buffer.isEmpty()) {
                return ad;
            }
            callback = CALLBACKS.get(preloadId);
        }
        callback.onAdsExhausted(preloadId);
        fill(preloadId);
        return ad;
    }
}
