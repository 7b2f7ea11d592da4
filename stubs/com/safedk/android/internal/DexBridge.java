package com.safedk.android.internal;

import android.app.Application;

/**
 * Stand-in for SafeDK's DexBridge (an ad-monitoring service, not rebuilt here). The hook it offers
 * before the application's start-up only records that it ran.
 */
public class DexBridge {

    public static volatile Application lastApplication;

    public static void appClassOnCreateBefore(Application application) {
        lastApplication = application;
    }
}
