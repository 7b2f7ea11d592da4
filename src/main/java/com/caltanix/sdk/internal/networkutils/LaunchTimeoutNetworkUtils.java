/*
 * Keeps one lazily built Volley client for launch requests, using a connect timeout that callers
 * set beforehand. The first add builds the client from the active context, or from the current
 * activity if there is none, and later adds reuse it. So the timeout in force at that first add is
 * the one the client gets.
 */
package com.caltanix.sdk.internal.networkutils;

import android.content.Context;

import com.android.volley.Request;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import app.network.VolleyClient;

public class LaunchTimeoutNetworkUtils implements Proguard {

    public static int connectTimeOut;

    public static VolleyClient client;


    public static void setConnectTimeOut(int connectTimeOut) {
        LaunchTimeoutNetworkUtils.connectTimeOut = connectTimeOut;
    }

    public static <T> void add(Request<T> request) {
        if (client == null) {
            LaunchTimeoutNetworkUtils.init();
        }
        if (client != null) {
            client.addRequest(request);
        }
    }

    private static void init() {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            context = ContextConstantUtils.getCurrentActivity();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, "LaunchTimeoutNetworkUtils", "callTimeout:" + LaunchTimeoutNetworkUtils.connectTimeOut);
        client = new VolleyClient(context,connectTimeOut);
    }


}
