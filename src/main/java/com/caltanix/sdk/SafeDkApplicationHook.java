/*
 * A static entry that logs through the SafeDK logger, runs DexBridge's before-create hook on the
 * application, and then runs CGSDKApplication's start-up body.
 */
package com.caltanix.sdk;

import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public abstract class SafeDkApplicationHook extends MultiDexApplication {

    public static void onCreate(CGSDKApplication application) {
        Logger.d("SafeDK|SafeDK: App> Lcom/caltanix/sdk/CGSDKApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(application);
        CGSDKApplication.onCreateInternal(application);
    }
}
