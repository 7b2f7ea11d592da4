/*
 * Defines what a media-channel integration must provide: its name and id, initialization with a
 * callback, handling of host activity lifecycle and result events, an exit dialog and reporting of
 * game user data. Lifecycle hooks that not every channel needs default to no-ops. The app-update,
 * restore and install operations default to failing their callback with a not-implemented error,
 * so a subclass overrides only what its channel supports.
 */
package com.caltanix.sdk.mediachannel.protocal;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.appupdate.CGAppUpdateConfig;
import com.caltanix.sdk.appupdate.CGAppUpdateInfo;
import com.caltanix.sdk.appupdate.CGAppUpdateListener;
import com.caltanix.sdk.appupdate.CGAppUpdateRestoreCallback;
import com.caltanix.sdk.appupdate.CGCheckUpdateAppCallback;
import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.mediachannel.bean.GameUserData;

import java.io.File;

public abstract class CGAbstractMediaChCore {

    public abstract String channelName();

    public abstract int channelId();

    public abstract void initMedia(CGCallback _callback);

    /**
     * No-op by default, like onCreate, onStart, onRestart, onNewIntent and onActivityCreate, so
     * overriding any of them is optional.
     */
    public void afterInitDoSomething() {};

    public abstract boolean hasInitialized();

    public void onCreate() {};

    public void onStart() {};

    public void onRestart() {};

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onNewIntent(Activity activity, Intent intent) {};

    public void onActivityCreate(Activity activity) {}

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isInitStateMachineEnabled() {
        return false;
    }

    public abstract void callMediaExitUI(CGCallback _callback);

    public abstract void submitGameUserData(GameUserData _gameUserData);

    /**
     * This update-related default and the three below each report METHOD_NOT_IMPLEMENTED through
     * the given callback. A null callback turns the call into a silent no-op, so the caller gets
     * no signal.
     */
    public void getAppUpdateInfo(CGCheckUpdateAppCallback callback) {
        if (callback != null) {
            callback.onAppUpdateInfoError(CGSDKError.createError(CGAppUpdateErrors.METHOD_NOT_IMPLEMENTED));
        }
    }

    /**
     * The failure surfaces as a download failure, although no download is attempted.
     */
    public void startApkUpdate(CGAppUpdateInfo updateInfo, CGAppUpdateConfig updateConfig, CGAppUpdateListener updateListener) {
        if (updateListener != null) {
            updateListener.onDownloadFailed(CGSDKError.createError(CGAppUpdateErrors.METHOD_NOT_IMPLEMENTED));
        }
    }

    public void restoreApkUpdate(CGAppUpdateRestoreCallback callback) {
        if (callback != null) {
            callback.onRestoreFailed(CGSDKError.createError(CGAppUpdateErrors.METHOD_NOT_IMPLEMENTED));
        }
    }

    public void installApk(File apkFile, CGAppInstallCallback callback) {
        if (callback != null) {
            callback.onInstallFailed(CGSDKError.createError(CGAppUpdateErrors.METHOD_NOT_IMPLEMENTED));
        }
    }
}
