/*
 * Owns a dedicated Volley request queue that sends requests over OkHttp and caches responses on
 * disk, and add places requests on it.
 */
package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.OkHttpStack;
import com.caltanix.sdk.internal.TimeoutDns;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class DateReqestNetworkUtils implements Proguard {

    private static RequestQueue requestQueue;
    private static OkHttpClient client;

    static {
        // One megabyte of response cache in a subfolder of the app cache directory.
        int DISK_CACHE_SIZE = 1024 * 1024;
        DiskBasedCache diskBasedCache = new DiskBasedCache(
                new File(ContextConstantUtils.getActiveContext().getCacheDir(), "date_request_cache"),
                DISK_CACHE_SIZE);
        // DNS lookups through the system resolver with a 10 second timeout
        client = new OkHttpClient.Builder().dns(new TimeoutDns(Dns.SYSTEM, 10L, TimeUnit.SECONDS)).build();
        BasicNetwork network = new BasicNetwork(new OkHttpStack(client));
        // Worker threads are the core count plus one, but never fewer than 4: 2 cores give 4
        // threads and 8 cores give 9.
        int cpuCount = Math.max(Runtime.getRuntime().availableProcessors() + 1, 4);
        LogUtil.terminal(LogUtil.LogType.d, null, "DateReqestNetworkUtils", "cpuCount:" + cpuCount);
        requestQueue = new RequestQueue(diskBasedCache, network, cpuCount);
        // The queue is started here, so requests passed to add are dispatched without any further
        // setup call.
        requestQueue.start();
    }

    public static void add(Request request) {
        requestQueue.add(request);
    }
}
