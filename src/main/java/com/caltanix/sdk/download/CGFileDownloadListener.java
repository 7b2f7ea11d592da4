package com.caltanix.sdk.download;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.File;

/** Lifecycle callback interface for the file download module. */
public interface CGFileDownloadListener extends Proguard {

    /** Called when the download is cancelled. */
    void onCancelled();

    /** Called when the target file has been fully downloaded. */
    void onCompleted(File file);

    /** Called when the download aborts with a structured error. */
    void onFailed(CGFileDownloadError error);

    /** Called when the download is paused. */
    void onPaused(CGFileDownloadProgress progress);

    /** Called whenever download progress advances. */
    void onProgress(CGFileDownloadProgress progress);
}
