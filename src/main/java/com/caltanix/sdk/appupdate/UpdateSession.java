/*
 * Holds one download's fixed inputs and file paths, along with its changing state and progress.
 * The constructor does file I/O: it resolves the update directory, deletes other cg_update_ files,
 * and derives the ".part" and ".apk" paths from a base name built from the version code and
 * download URL.
 */
package com.caltanix.sdk.appupdate;

import android.content.Context;

import java.io.File;

final class UpdateSession {

    final Context context;
    final CGAppUpdateInfo info;
    final CGAppUpdateConfig config;
    final CGAppUpdateListener listener;
    final File cacheDir;
    final File partFile;
    final File apkFile;

    /**
     * volatile, so state and progress written on one thread are seen by others. A session starts
     * at IDLE with no progress.
     */
    volatile CGAppUpdateState state = CGAppUpdateState.IDLE;
    volatile CGAppUpdateProgress progress;

    UpdateSession(Context context, CGAppUpdateInfo info,
                  CGAppUpdateConfig config, CGAppUpdateListener listener) {
        // The listener may be null; context, info and config are required.
        if (context == null || info == null || config == null) {
            throw new IllegalArgumentException("session arguments must not be null");
        }
        // Keeps the application context so the session does not hold an Activity, and falls back
        // to the given context when there is none.
        Context appContext = context.getApplicationContext();
        this.context = appContext == null ? context : appContext;
        this.info = info;
        this.config = config;
        this.listener = listener;
        this.cacheDir = UpdateFiles.getUpdateDir(this.context);
        String baseName = UpdateFileNames.buildBaseName(info.getVersionCode(), info.getDownloadUrl());
        // Runs before the paths are built, so among cg_update_ files only this download's files
        // are left.
        UpdateFiles.deleteStaleFiles(cacheDir, baseName);
        this.partFile = new File(cacheDir, baseName + ".part");
        this.apkFile = new File(cacheDir, baseName + ".apk");
    }
}
