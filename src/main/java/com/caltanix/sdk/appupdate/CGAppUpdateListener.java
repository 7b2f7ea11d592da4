/*
 * Callbacks for a download started by CGAppUpdateManager.startApkUpdate, covering start, progress,
 * pause, resume, completion with the APK file, failure and the dialog closing.
 */
package com.caltanix.sdk.appupdate;

import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.File;

public interface CGAppUpdateListener extends Proguard {
    void onDownloadStart();

    void onDownloadProgress(CGAppUpdateProgress progress);

    void onDownloadPaused(CGAppUpdateProgress progress);

    void onDownloadResumed(CGAppUpdateProgress progress);

    void onDownloadCompleted(File apkFile);

    void onDownloadFailed(CGSDKError error);

    void onDialogClosed();
}
