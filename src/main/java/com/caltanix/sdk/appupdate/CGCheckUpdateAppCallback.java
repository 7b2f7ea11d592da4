/*
 * Receives the result of an update check: the parsed CGAppUpdateInfo on success, or a CGSDKError
 * on failure.
 */
package com.caltanix.sdk.appupdate;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

public interface CGCheckUpdateAppCallback extends Proguard {
    void onAppUpdateInfoSuccess(CGAppUpdateInfo updateInfo);

    void onAppUpdateInfoError(CGSDKError error);
}
