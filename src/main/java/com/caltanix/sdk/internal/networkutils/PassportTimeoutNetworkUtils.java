/*
 * Keeps one lazily built Volley client for passport requests, with the connect timeout set
 * beforehand, which stays 0 if never set. The first add builds the client from the active context,
 * or from the current activity when that is null, and every later add reuses the same client. The
 * timeout is read only at that build.
 */
package com.caltanix.sdk.internal.networkutils;

import android.content.Context;

import com.android.volley.Request;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;

import app.network.VolleyClient;

public class PassportTimeoutNetworkUtils implements Proguard {

    public static int connectTimeOut;

    public static VolleyClient client;


    public static void setConnectTimeOut(int connectTimeOut) {
        PassportTimeoutNetworkUtils.connectTimeOut = connectTimeOut;
    }

    public static <T> void add(Request<T> request) {
        if (client == null) {
            PassportTimeoutNetworkUtils.init();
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
        LogUtil.terminal(LogUtil.LogType.d, null, "PassportTimeoutNetworkUtils", "callTimeout:" + PassportTimeoutNetworkUtils.connectTimeOut);
        client = new VolleyClient(context, connectTimeOut);
    }


}
