/*
 * Wraps one CGFileDownloader for a single APK and turns its events into CGAppUpdateProgress and
 * CGSDKError values for the controller. start, pause, resume, cancel and getProgress are passed
 * straight to the file downloader. A finished file is reported as complete only after its MD5
 * (when one is given), package name and signer set match this app; otherwise it is deleted and
 * reported as APK_INVALID. The controller creates one instance per download attempt.
 */
package com.caltanix.sdk.appupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.caltanix.sdk.download.CGFileDownloadError;
import com.caltanix.sdk.download.CGFileDownloadListener;
import com.caltanix.sdk.download.CGFileDownloadProgress;
import com.caltanix.sdk.download.CGFileDownloader;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.external.network.MD5Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class CGAppUpdateDownloader {
    /**
     * The controller's implementation clears its downloader reference on completion, failure or
     * cancel, and updates the dialog on progress and pause.
     */
    interface DownloadListener {
        void onProgress(CGAppUpdateProgress progress);
        void onPaused(CGAppUpdateProgress progress);
        void onCompleted(File apkFile);
        void onFailed(CGSDKError error);
        void onCancelled();
    }

    private static final String TAG = "CGAppUpdateDownloader";

    private final Context context;
    private final CGAppUpdateInfo info;
    private final File apkFile;
    private final DownloadListener listener;
    private final CGFileDownloader downloader;

    /**
     * Any null argument throws IllegalArgumentException. The application context is kept when one
     * exists, and the given context is used otherwise.
     */
    CGAppUpdateDownloader(Context context, CGAppUpdateInfo info, File partFile, File apkFile,
                          DownloadListener listener) {
        if (context == null || info == null || partFile == null
                || apkFile == null || listener == null) {
            throw new IllegalArgumentException("downloader arguments must not be null");
        }
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.info = info;
        this.apkFile = apkFile;
        this.listener = listener;
        downloader = new CGFileDownloader(info.getDownloadUrl(), partFile, apkFile, new CGFileDownloadListener() {
            @Override
            public void onProgress(CGFileDownloadProgress progress) {
                // A 1000-permille event is held back, so a full bar appears only after validation
                // sends its own final progress. For example, 999 is forwarded and 1000 is dropped.
                if (progress.getPermille() < 1000) {
                    listener.onProgress(toProgress(progress));
                }
            }

            @Override
            public void onPaused(CGFileDownloadProgress progress) {
                listener.onPaused(toProgress(progress));
            }

            @Override
            public void onCompleted(File file) {
                logInfo("file download completed, start APK validation");
                try {
                    // An empty MD5 skips the hash check. A non-empty one must equal the file hash,
                    // ignoring letter case.
                    String md5 = CGAppUpdateDownloader.this.info.getMd5();
                    if (!md5.isEmpty() && !md5.equalsIgnoreCase(MD5Utils.getFileMD5(file))) {
                        throw new IllegalStateException("APK md5 does not match " + md5);
                    }
                    validateApk(CGAppUpdateDownloader.this.context, file);
                    logInfo("APK validation passed, file=" + absolutePathOf(file));
                    // The final progress uses the file length as both downloaded and total bytes,
                    // so it shows complete even if the server sent no size.
                    listener.onProgress(new CGAppUpdateProgress(
                            1000, file.length(), file.length()));
                    listener.onCompleted(file);
                } catch (Exception validationException) {
                    logError("APK validation failed: " + validationException.getMessage());
                    // Every validation exception deletes the file, so a mismatched or unparsable
                    // APK is not kept, and the controller receives APK_INVALID with the cause
                    // attached.
                    file.delete();
                    listener.onFailed(CGAppUpdateErrors.create(
                            CGAppUpdateErrors.APK_INVALID, "APK 校验失败", validationException));
                }
            }

            @Override
            public void onFailed(CGFileDownloadError error) {
                logError("file download failed, code=" + (error == null ? "null" : error.getCode())
                        + ", message=" + (error == null ? "null" : error.getMessage()));
                listener.onFailed(toSdkError(error));
            }

            @Override
            public void onCancelled() {
                listener.onCancelled();
            }
        });
    }

    void cancel() {
        downloader.cancel();
    }

    /**
     * Builds a new CGAppUpdateProgress from the file downloader's current state each time it is
     * called.
     */
    CGAppUpdateProgress getProgress() {
        return toProgress(downloader.getProgress());
    }

    void pause() {
        downloader.pause();
    }

    void resume() {
        downloader.resume();
    }

    void start() {
        downloader.start();
    }

    private static CGAppUpdateProgress toProgress(CGFileDownloadProgress progress) {
        return new CGAppUpdateProgress(
                progress.getPermille(),
                progress.getDownloadedBytes(),
                progress.getTotalBytes()
        );
    }

    private static void logInfo(String message) {
        LogUtil.terminal(LogUtil.LogType.d, TAG, message);
    }

    private static void logError(String message) {
        LogUtil.terminal(LogUtil.LogType.e, TAG, message);
    }

    private static String absolutePathOf(File file) {
        return file == null ? "null" : file.getAbsolutePath();
    }

    @SuppressWarnings("deprecation")
    private static void validateApk(Context context, File file) throws PackageManager.NameNotFoundException {
        if (file == null || !file.isFile()) {
            throw new IllegalStateException("APK file is missing");
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null) {
            throw new IllegalStateException("APK archive cannot be parsed");
        }
        if (!context.getPackageName().equals(archiveInfo.packageName)) {
            throw new IllegalStateException("APK package name does not match: " + archiveInfo.packageName);
        }
        PackageInfo installedInfo = packageManager.getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES);
        Set<Signature> archiveSignatures = signatureSet(archiveInfo.signatures);
        if (archiveSignatures.isEmpty()
                || !archiveSignatures.equals(signatureSet(installedInfo.signatures))) {
            throw new IllegalStateException("APK signature does not match installed application");
        }
    }

    /**
     * A null array becomes an empty set, which validateApk rejects for the archive side.
     */
    private static Set<Signature> signatureSet(Signature[] signatures) {
        return signatures == null ? new HashSet<Signature>() : new HashSet<>(Arrays.asList(signatures));
    }

    /**
     * STORAGE maps to STORAGE_ERROR and INVALID_ARGUMENT to INVALID_ARGUMENT. Every other code,
     * and a null error, becomes NETWORK_ERROR, with a fixed message and no cause in the null case.
     */
    private static CGSDKError toSdkError(CGFileDownloadError error) {
        CGAppUpdateErrors code = CGAppUpdateErrors.NETWORK_ERROR;
        if (error != null && error.getCode() == CGFileDownloadError.Code.STORAGE) {
            code = CGAppUpdateErrors.STORAGE_ERROR;
        } else if (error != null && error.getCode() == CGFileDownloadError.Code.INVALID_ARGUMENT) {
            code = CGAppUpdateErrors.INVALID_ARGUMENT;
        }
        return CGAppUpdateErrors.create(code,
                error == null ? "APK 下载失败" : error.getMessage(),
                error == null ? null : error.getCause());
    }
}
