package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * The SDK's request queue: the shared Volley queue of DateReqestNetworkUtils (OkHttp underneath).
 * Each request keeps the retry policy it was given.
 */
public class NetworkUtils implements Proguard {

    public static void add(Request request) {
        DateReqestNetworkUtils.add(request);
    }

    public static void addRequestWithRetryPolicy(Request request) {
        DateReqestNetworkUtils.add(request);
    }
}
