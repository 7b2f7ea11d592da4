/*
 * Wraps the update check, APK download, install and restore calls of CGCnMediaCoreManager. Each
 * caller callback is passed through an adapter that logs the event and then forwards it unchanged.
 * The download path also reports begin, failure and success through AppUpdateLogReporter, and each
 * install outcome is reported as a record. Success tracking (duration, byte count and file MD5)
 * runs on a single background thread, so hashing the APK does not hold up the completion callback.
 * The class has only static members and cannot be instantiated.
 */
package com.caltanix.sdk.appupdate;

import android.os.SystemClock;

import com.caltanix.sdk.appupdate.appinstall.CGAppInstallCallback;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.media.CGCnMediaCoreManager;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CGAppUpdateManager implements Proguard {

    private static final String LOG_TAG = "CGAppUpdateManager";
    private static final String UPDATE_EVENT = "app_update";
    private static final String START_METHOD = "startApkUpdate";
    private static final String INSTALL_TRIGGER_METHOD = "install_trigger";

    private static final String INSTALL_RESULT_METHOD = "install_result";
    private static final int INSTALL_SUCCESS_CODE = 0;
    /**
     * One worker thread runs the tracking tasks in the order they are submitted, off the thread
     * that delivers download callbacks.
     */
    private static final ExecutorService TRACE_EXECUTOR = Executors.newSingleThreadExecutor();

    private CGAppUpdateManager() {
    }

    public static void getAppUpdateInfo(CGCheckUpdateAppCallback callback) {
        logDebug("getAppUpdateInfo start");
        // A null callback is only logged: the check still runs, and its result is then only
        // written to the log.
        if (callback == null) {
            logError("getAppUpdateInfo callback is null");
        }
        CGCnMediaCoreManager.getAppUpdateInfo(new CGCheckUpdateAppCallback() {
            @Override
            public void onAppUpdateInfoSuccess(CGAppUpdateInfo updateInfo) {
                logDebug("getAppUpdateInfo success, versionCode="
                        + (updateInfo == null ? 0L : updateInfo.getVersionCode())
                        + ", hasDownloadUrl="
                        + (updateInfo != null && updateInfo.getDownloadUrl() != null
                        && !updateInfo.getDownloadUrl().isEmpty()));
                if (callback != null) {
                    callback.onAppUpdateInfoSuccess(updateInfo);
                }
            }

            @Override
            public void onAppUpdateInfoError(CGSDKError error) {
                logError("getAppUpdateInfo failed, error=" + errorText(error));
                if (callback != null) {
                    callback.onAppUpdateInfoError(error);
                }
            }
        });
    }

    public static void startApkUpdate(
            CGAppUpdateInfo updateInfo,
            CGAppUpdateConfig config,
            CGAppUpdateListener listener) {

        // Without a listener, nothing is reported and no download is started.
        if (listener == null) {
            logError("startApkUpdate listener is null");
            return;
        }
        // Taken before the core call, so the reported duration covers the whole download. It uses
        // the monotonic clock, which is not affected by wall-clock changes.
        final long startTime = SystemClock.elapsedRealtime();
        AppUpdateLogReporter.reportBegin(
                UPDATE_EVENT, LOG_TAG, START_METHOD, null, "startApkUpdate begin");
        CGCnMediaCoreManager.startApkUpdate(updateInfo, config, new CGAppUpdateListener() {
            @Override
            public void onDownloadStart() {
                logDebug("download start callback");
                listener.onDownloadStart();
            }

            @Override
            public void onDownloadProgress(CGAppUpdateProgress progress) {
                listener.onDownloadProgress(progress);
            }

            @Override
            public void onDownloadPaused(CGAppUpdateProgress progress) {
                logDebug("download paused, percent=" + percent(progress));
                listener.onDownloadPaused(progress);
            }

            @Override
            public void onDownloadResumed(CGAppUpdateProgress progress) {
                logDebug("download resumed, percent=" + percent(progress));
                listener.onDownloadResumed(progress);
            }

            @Override
            public void onDownloadCompleted(File apkFile) {
                logDebug("download completed, file=" + (apkFile == null ? "null" : apkFile.getAbsolutePath())
                        + ", bytes=" + (apkFile == null ? 0L : apkFile.length()));
                // Only queues the tracking task, so the listener is called right away without
                // waiting for the file to be hashed.
                reportDownloadSuccess(startTime, apkFile);
                listener.onDownloadCompleted(apkFile);
            }

            @Override
            public void onDownloadFailed(CGSDKError error) {
                logError("download failed, error=" + errorText(error));
                JsonObject param = new JsonObject();
                // A null error is reported as code -1.
                param.addProperty(
                        "errCode",
                        error == null ? -1 : error.getUniCode());
                AppUpdateLogReporter.reportFail(
                        UPDATE_EVENT, LOG_TAG, START_METHOD, param, "startApkUpdate fail", error);
                listener.onDownloadFailed(error);
            }

            @Override
            public void onDialogClosed() {
                logDebug("update dialog closed");
                listener.onDialogClosed();
            }
        });
    }

    public static void installApk(File apkFile, CGAppInstallCallback callback) {
        if (callback == null) {
            logError("installApk callback is null");
            return;
        }
        logDebug("installApk installer launched");
        CGCnMediaCoreManager.installApk(apkFile, new CGAppInstallCallback() {
            @Override
            public void onInstallOpenSuccess() {
                // The outcome is reported before the caller's callback runs. Success uses code 0;
                // a failure uses the error's code, or -1 when the error is null.
                reportInstallResult(INSTALL_SUCCESS_CODE, null);
                callback.onInstallOpenSuccess();
            }

            @Override
            public void onInstallFailed(CGSDKError error) {
                reportInstallResult(error == null ? -1 : error.getUniCode(), error);
                callback.onInstallFailed(error);
            }
        });
    }

    public static void restoreApkUpdate(CGAppUpdateRestoreCallback callback) {
        if (callback == null) {
            logError("restoreApkUpdate callback is null");
            return;
        }
        logDebug("restoreApkUpdate start");
        CGCnMediaCoreManager.restoreApkUpdate(new CGAppUpdateRestoreCallback() {
            @Override
            public void onRestoreSuccess() {
                logDebug("restoreApkUpdate success");
                callback.onRestoreSuccess();
            }

            @Override
            public void onRestoreFailed(CGSDKError error) {
                logError("restoreApkUpdate failed, error=" + errorText(error));
                callback.onRestoreFailed(error);
            }
        });
    }

    private static String errorText(CGSDKError error) {
        // Gives null-safe text for log lines; percent below does the same and prints "unknown"
        // when progress is absent.
        return error == null ? "null" : error.toJsonString();
    }

    private static String percent(CGAppUpdateProgress progress) {
        return progress == null ? "unknown" : String.valueOf(progress.getPercent());
    }

    private static void logDebug(String message) {
        LogUtil.terminal(LogUtil.LogType.d, LOG_TAG, message);
    }

    private static void logError(String message) {
        LogUtil.terminal(LogUtil.LogType.e, LOG_TAG, message);
    }

    /**
     * Returns the file's MD5 as lowercase hex. It returns "" when the file is null, is not a
     * regular file, or cannot be read. The digest is 16 bytes, so a result is 32 characters.
     */
    private static String md5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            try {
                // Reads in 32 KiB chunks, so a large APK is hashed without being loaded into
                // memory whole.
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                // Closing in finally releases the file even when a read throws.
                input.close();
            }
            StringBuilder builder = new StringBuilder(32);
            for (byte value : digest.digest()) {
                // Masking with 0xff turns a signed byte such as -1 into 255, which prints as "ff"
                // with no sign extension.
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static void reportDownloadSuccess(final long startTime, final File apkFile) {
        try {
            TRACE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Measured when the task runs, so any wait in the queue is counted; the value
                    // is clamped at 0.
                    final long duration = Math.max(0L, SystemClock.elapsedRealtime() - startTime);
                    // File.length() returns 0 for a file that no longer exists, so a missing APK
                    // is reported as 0 bytes.
                    final long totalBytes = apkFile == null ? 0L : Math.max(0L, apkFile.length());
                    final String fileMd5 = md5(apkFile);
                    JsonObject param = new JsonObject();
                    param.addProperty(
                            "duration", duration);
                    param.addProperty(
                            "totalBytes", totalBytes);
                    param.addProperty(
                            "fileMD5", fileMd5);
                    logDebug("download success tracking prepared, duration=" + duration
                            + ", totalBytes=" + totalBytes);
                    AppUpdateLogReporter.reportSuccess(
                            UPDATE_EVENT,
                            LOG_TAG,
                            START_METHOD,
                            param,
                            "startApkUpdate success");
                }
            });
        } catch (RuntimeException e) {
            // Tracking must not affect the update flow.
        }
    }

    private static void reportInstallResult(int resultCode, CGSDKError error) {
        JsonObject param = new JsonObject();
        // Only the numeric result code goes into the parameters; the error object is passed to the
        // reporter separately.
        param.addProperty("resultCode", resultCode);
        AppUpdateLogReporter.reportRecord(
                INSTALL_RESULT_METHOD,
                LOG_TAG,
                INSTALL_RESULT_METHOD,
                param,
                INSTALL_RESULT_METHOD,
                error);
    }
}
