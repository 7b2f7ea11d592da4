/*
 * Receives the outcome of opening an app install: success, or failure carrying an SDK error.
 */
package com.caltanix.sdk.appupdate.appinstall;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGAppInstallCallback extends Proguard {

    void onInstallOpenSuccess();

    void onInstallFailed(CGSDKError error);
}
