/*
 * Runs at most one app update at a time. startApkUpdate copies the info and posts
 * showUpdateDialog, which builds an UpdateSession, opens it in the shared AppUpdateTaskManager and
 * makes it current in the READY state. Primary-button events from the task manager then move the
 * session between READY, DOWNLOADING, PAUSED and FAILED, creating a CGAppUpdateDownloader on start
 * or retry. Downloader callbacks are posted through CGMainThreadUtils.runOnUiThread, where they
 * update the session, the dialog and the caller's listener. currentSession and downloader are
 * shared static state changed under lock, and dialog updates are skipped for sessions that are no
 * longer current.
 */
package com.caltanix.sdk.appupdate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGAppUpdateErrors;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.io.File;

public final class CGAppUpdateController {
    /**
     * All state is static, so this instance is only a handle for the instance methods getState and
     * getProgress.
     */
    private static final CGAppUpdateController instance = new CGAppUpdateController();
    /**
     * Guards every change to currentSession, downloader and session state that must agree with
     * each other.
     */
    private static final Object lock = new Object();
    /**
     * One task manager serves every session. Its update event is treated as a primary-button
     * click, and its end event is reported to the session listener as a closed dialog.
     */
    private static final AppUpdateTaskManager dialog = new AppUpdateTaskManager(new AppUpdateTaskManager.AppUpdateTaskListener() {
        @Override
        public void onTaskUpdated(UpdateSession session) {
            handlePrimaryClick(session);
        }

        @Override
        public void onTaskEnded(UpdateSession session) {
            notifyDialogClosed(session);
        }
    });

    /**
     * volatile because getState, getProgress and the posted runnables read it without taking lock;
     * every write happens under lock.
     */
    private static volatile UpdateSession currentSession;
    /**
     * Non-null while a download runs for the current session. showUpdateDialog refuses a new
     * update while it is set, and it is cleared again on completion, failure or cancel.
     */
    private static CGAppUpdateDownloader downloader;

    private CGAppUpdateController() {
    }

    /**
     * Acts as a state machine on the current session. READY and FAILED start a download,
     * DOWNLOADING pauses and PAUSED resumes. Clicks for a replaced session are dropped.
     */
    private static void handlePrimaryClick(UpdateSession session) {
        synchronized (lock) {
            if (currentSession != session) {
                logInfo("primary click ignored, session is no longer active");
                return;
            }
            CGAppUpdateState state = session.state;
            // A FAILED session retries here. Its downloader was nulled by clearDownloader on
            // failure, so startDownloader creates a fresh one.
            if (state == CGAppUpdateState.READY || state == CGAppUpdateState.FAILED) {
                logInfo("primary click starts download");
                // onDownloadStart fires only on the first start from READY, not on a retry after
                // FAILED.
                if (state == CGAppUpdateState.READY) {
                    notifyDownloadStart(session);
                }
                // The state is set before the downloader exists, so a second click arriving during
                // startDownloader takes the DOWNLOADING branch instead of starting twice.
                session.state = CGAppUpdateState.DOWNLOADING;
                dialog.resumeDownload(session);
                startDownloader(session);
            } else if (state == CGAppUpdateState.DOWNLOADING) {
                logInfo("primary click pauses download");
                // pauseAppDownload and resumeAppDownload take lock again; Java monitors are
                // reentrant, so calling them while holding lock does not block.
                pauseAppDownload();
                dialog.pauseDownload(session);
            } else if (state == CGAppUpdateState.PAUSED) {
                logInfo("primary click resumes download");
                resumeAppDownload();
                dialog.resumeDownload(session);
            } else {
                logInfo("primary click ignored, state=" + state);
            }
        }
    }

    /**
     * Creates a downloader only for the current session and only when none exists. A duplicate
     * request is logged and ignored.
     */
    private static void startDownloader(UpdateSession session) {
        synchronized (lock) {
            if (currentSession != session || downloader != null) {
                logInfo("start download ignored, session is inactive or downloader exists");
                return;
            }
            downloader = new CGAppUpdateDownloader(session.context, session.info, session.partFile, session.apkFile, downloadListener(session));
            logInfo("downloader created, partFile=" + session.partFile.getAbsolutePath());
            downloader.start();
            logInfo("downloader started, state=DOWNLOADING");
        }
    }

    /**
     * Binds every downloader event to the session that started it, so events from an older
     * downloader can be recognised by comparing with currentSession.
     */
    private static CGAppUpdateDownloader.DownloadListener downloadListener(UpdateSession session) {
        return new CGAppUpdateDownloader.DownloadListener() {
            @Override
            public void onProgress(CGAppUpdateProgress progress) {
                notifyProgress(session, progress);
            }

            @Override
            public void onPaused(CGAppUpdateProgress progress) {
                logInfo("downloader paused, percent=" + describeProgress(progress));
                notifyPaused(session, progress);
            }

            @Override
            public void onCompleted(File apkFile) {
                logInfo("downloader completed, file=" + (apkFile == null ? "null" : apkFile.getAbsolutePath()));
                // Clears the downloader first, so a new update can be started as soon as the
                // listener hears of completion.
                clearDownloader(session);
                notifyCompleted(session);
            }

            @Override
            public void onFailed(CGSDKError error) {
                logError("downloader failed, error=" + describeError(error));
                clearDownloader(session);
                notifyFailed(session, error);
            }

            @Override
            public void onCancelled() {
                logInfo("downloader cancelled");
                clearDownloader(session);
                // cleanupCancelled deletes the files and marks the session CANCELLED, which
                // restoreUpdate then refuses.
                cleanupCancelled(session);
            }
        };
    }

    /**
     * Clears the field only when the finishing session is still current, so a late event from an
     * old download cannot drop the downloader of a newer session.
     */
    private static void clearDownloader(UpdateSession session) {
        synchronized (lock) {
            if (currentSession == session) {
                downloader = null;
            }
        }
    }

    /**
     * Sets PAUSED and records progress even for a replaced session, but updates the dialog only
     * for the current one. The listener is told in both cases.
     */
    private static void notifyPaused(UpdateSession session, CGAppUpdateProgress progress) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.state = CGAppUpdateState.PAUSED;
                logInfo("notify paused, percent=" + describeProgress(progress));
                session.progress = progress;
                if (currentSession == session) {
                    dialog.pauseDownload(session);
                }
                CGAppUpdateListener listener = session.listener;
                if (listener != null) {
                    listener.onDownloadPaused(progress);
                }
            }
        });
    }

    /**
     * Runs synchronously on the clicking thread while lock is held. A RuntimeException from the
     * listener is logged and swallowed, so the download still starts.
     */
    private static void notifyDownloadStart(UpdateSession session) {
        if (session == null || session.listener == null) {
            return;
        }
        try {
            session.listener.onDownloadStart();
        } catch (RuntimeException exception) {
            logError("update click callback failed: " + exception.getMessage());
        }
    }

    /**
     * Marks the session COMPLETED and closes the dialog. The listener receives the session's
     * apkFile rather than the file passed to onCompleted.
     */
    private static void notifyCompleted(UpdateSession session) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.state = CGAppUpdateState.COMPLETED;
                logInfo("notify completed, state=COMPLETED");
                if (currentSession == session) {
                    dialog.cancelTask();
                }
                CGAppUpdateListener listener = session.listener;
                if (listener != null) {
                    listener.onDownloadCompleted(session.apkFile);
                }
            }
        });
    }

    /**
     * Does not compare against currentSession, so closing any session's dialog reaches that
     * session's listener. Listener exceptions are logged and swallowed.
     */
    private static void notifyDialogClosed(UpdateSession session) {
        if (session == null || session.listener == null) {
            return;
        }
        try {
            session.listener.onDialogClosed();
        } catch (RuntimeException exception) {
            logError("dialog closed callback failed: " + exception.getMessage());
        }
    }

    /**
     * FAILED lets the next primary click retry, and the dialog is switched to its failure display
     * only if this session is still current.
     */
    private static void notifyFailed(UpdateSession session, CGSDKError error) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.state = CGAppUpdateState.FAILED;
                logError("notify download failure, error=" + describeError(error));
                if (currentSession == session) {
                    dialog.failTask(session);
                }
                CGAppUpdateListener listener = session.listener;
                if (listener != null) {
                    listener.onDownloadFailed(error);
                }
            }
        });
    }

    /**
     * Records the latest progress without changing state. getProgress and restoreUpdate can
     * therefore report it after the downloader is gone.
     */
    private static void notifyProgress(UpdateSession session, CGAppUpdateProgress progress) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.progress = progress;
                if (currentSession == session) {
                    dialog.updateProgress(session, progress);
                }
                CGAppUpdateListener listener = session.listener;
                if (listener != null) {
                    listener.onDownloadProgress(progress);
                }
            }
        });
    }

    /**
     * Re-enters DOWNLOADING and refreshes the dialog with the progress captured when resume was
     * requested, then tells the listener.
     */
    private static void notifyResumed(UpdateSession session, CGAppUpdateProgress progress) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                session.state = CGAppUpdateState.DOWNLOADING;
                logInfo("notify resumed, percent=" + describeProgress(progress));
                session.progress = progress;
                if (currentSession == session) {
                    dialog.resumeDownload(session);
                    dialog.updateProgress(session, progress);
                }
                CGAppUpdateListener listener = session.listener;
                if (listener != null) {
                    listener.onDownloadResumed(progress);
                }
            }
        });
    }

    /**
     * Logs at once and posts only the callback. With a null listener the error is only logged.
     */
    private static void notifyFailureBeforeDownload(CGAppUpdateListener listener, CGSDKError error) {
        logError("update failure before download, error=" + describeError(error));
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDownloadFailed(error);
                }
            }
        });
    }

    /**
     * Deletes both the partial and the final file. It runs on the thread that reported the cancel,
     * or on the caller's thread when there is no downloader.
     */
    private static void cleanupCancelled(UpdateSession session) {
        logInfo("cleanup cancelled update files");
        if (session.partFile.exists()) {
            session.partFile.delete();
        }
        if (session.apkFile.exists()) {
            session.apkFile.delete();
        }
        synchronized (lock) {
            // The CANCELLED state is applied only to a still-current session, so cancelling an old
            // download does not disturb its replacement.
            if (currentSession == session) {
                session.state = CGAppUpdateState.CANCELLED;
            }
        }
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Changes the state under lock but calls the downloader and posts the notification outside it.
     * Nothing happens unless a downloader exists and the session is PAUSED.
     */
    public static void resumeAppDownload() {
        final UpdateSession session;
        final CGAppUpdateDownloader target;
        synchronized (lock) {
            session = currentSession;
            target = downloader;
            if (session == null || target == null || session.state != CGAppUpdateState.PAUSED) {
                logInfo("resume ignored, no paused session");
                return;
            }
            session.state = CGAppUpdateState.DOWNLOADING;
        }
        logInfo("resume download request");
        target.resume();
        // The progress is read right after resume, so the dialog restarts from the bytes the
        // downloader already holds.
        notifyResumed(session, target.getProgress());
    }

    /**
     * The context is only checked for null and is never stored. Every caller gets the same
     * instance.
     */
    public static CGAppUpdateController getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return instance;
    }

    private static void logInfo(String message) {
        LogUtil.terminal(LogUtil.LogType.d, "CGAppUpdateController", message);
    }

    private static void logError(String message) {
        LogUtil.terminal(LogUtil.LogType.e, "CGAppUpdateController", message);
    }

    private static String describeProgress(CGAppUpdateProgress progress) {
        return progress == null ? "unknown" : String.valueOf(progress.getPercent());
    }

    private static String describeError(CGSDKError error) {
        return error == null ? "null" : error.toJsonString();
    }

    /**
     * Does all its work in a runnable posted through runOnUiThread. The callback therefore always
     * arrives after this method returns.
     */
    public static void restoreApkUpdate(CGAppUpdateRestoreCallback callback) {
        logInfo("restoreApkUpdate dispatch");
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                restoreUpdate(callback);
            }
        });
    }

    /**
     * Decides under lock and acts outside it. No session, COMPLETED, CANCELLED or IDLE each give
     * an error. A dialog that is already open counts as success. Otherwise the dialog is reopened
     * with the session's state and progress.
     */
    private static void restoreUpdate(CGAppUpdateRestoreCallback callback) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            logError("restore update failed, current Activity is null");
            invokeRestoreFailed(
                    callback,
                    CGAppUpdateErrors.create(CGAppUpdateErrors.CONTEXT_UNAVAILABLE, "当前没有可用的 Activity")
            );
            return;
        }

        CGSDKError error = null;
        boolean dialogShowing = false;
        UpdateSession session;
        CGAppUpdateState state = CGAppUpdateState.IDLE;
        CGAppUpdateProgress progress = null;
        synchronized (lock) {
            session = currentSession;
            if (session == null) {
                error = CGAppUpdateErrors.create(CGAppUpdateErrors.INVALID_ARGUMENT, "没有可恢复的应用更新任务");
            } else if (session.state == CGAppUpdateState.COMPLETED) {
                error = CGAppUpdateErrors.create(CGAppUpdateErrors.INVALID_ARGUMENT, "应用更新已完成，无需恢复弹窗");
            } else if (session.state == CGAppUpdateState.CANCELLED || session.state == CGAppUpdateState.IDLE) {
                error = CGAppUpdateErrors.create(CGAppUpdateErrors.INVALID_ARGUMENT, "当前更新任务不可恢复");
            } else if (dialog.isTaskActive()) {
                dialogShowing = true;
                state = session.state;
            } else {
                state = session.state;
                // For a running or paused download, the live downloader progress is preferred and
                // the last recorded session progress is the fallback. A READY session is restored
                // with null progress.
                if (state == CGAppUpdateState.DOWNLOADING || state == CGAppUpdateState.PAUSED) {
                    CGAppUpdateDownloader currentDownloader = downloader;
                    progress = currentDownloader == null ? null : currentDownloader.getProgress();
                    if (progress == null) {
                        progress = session.progress;
                    }
                } else if (state == CGAppUpdateState.FAILED) {
                    progress = session.progress;
                }
            }
        }

        if (error != null) {
            logError("restore update failed, error=" + describeError(error));
            invokeRestoreFailed(callback, error);
            return;
        }
        if (dialogShowing) {
            logInfo("restore update ignored, dialog is already showing");
            invokeRestoreSuccess(callback);
            return;
        }
        try {
            dialog.restoreTask(session, activity, state, progress);
            logInfo("restore update success, state=" + state);
            invokeRestoreSuccess(callback);
        } catch (RuntimeException exception) {
            logError("restore update dialog failed: " + exception.getMessage());
            dialog.cancelTask();
            invokeRestoreFailed(
                    callback,
                    CGAppUpdateErrors.create(CGAppUpdateErrors.CONTEXT_UNAVAILABLE, "无法恢复应用更新弹窗", exception)
            );
        }
    }

    /**
     * A null callback is skipped. Exceptions it throws are logged and swallowed so restore
     * handling finishes.
     */
    private static void invokeRestoreSuccess(CGAppUpdateRestoreCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            callback.onRestoreSuccess();
        } catch (RuntimeException exception) {
            logError("restore success callback failed: " + exception.getMessage());
        }
    }

    /**
     * Same guard as the success path: a null callback is skipped and its exceptions are logged,
     * not rethrown.
     */
    private static void invokeRestoreFailed(CGAppUpdateRestoreCallback callback, CGSDKError error) {
        if (callback == null) {
            return;
        }
        try {
            callback.onRestoreFailed(error);
        } catch (RuntimeException exception) {
            logError("restore failure callback failed: " + exception.getMessage());
        }
    }

    /**
     * Substitutes an empty config for null and logs versionCode 0 when info is null. It then posts
     * showUpdateDialog with the result of info.copy(), taken on the calling thread.
     */
    public static void startApkUpdate(final CGAppUpdateInfo info,final CGAppUpdateConfig cgAppUpdateConfig, final CGAppUpdateListener listener) {
        logInfo("startApkUpdate dispatch, versionCode=" + (info == null ? 0L : info.getVersionCode()));
        final CGAppUpdateConfig finalCGAppUpdateConfig;
        if (cgAppUpdateConfig == null) {
            finalCGAppUpdateConfig = new CGAppUpdateConfig();
        } else {
            finalCGAppUpdateConfig = cgAppUpdateConfig;
        }
        final CGAppUpdateInfo infoSnapshot = info == null ? null : info.copy();
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpdateDialog(infoSnapshot, finalCGAppUpdateConfig, listener);
            }
        });
    }

    /**
     * 在主线程校验更新信息，创建更新会话并打开更新弹窗。
     */
    private static void showUpdateDialog(CGAppUpdateInfo info, CGAppUpdateConfig cgAppUpdateConfig, CGAppUpdateListener listener) {
        // Checks run in this order: missing info or download URL, then no current Activity, then a
        // download already running. Each failure reaches the listener through
        // notifyFailureBeforeDownload.
        if (info == null || TextUtils.isEmpty(info.getDownloadUrl())) {
            notifyFailureBeforeDownload(listener, CGAppUpdateErrors.create(CGAppUpdateErrors.INVALID_ARGUMENT, "更新结果缺少有效的 APK 下载地址"));
            return;
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            notifyFailureBeforeDownload(listener, CGAppUpdateErrors.create(CGAppUpdateErrors.CONTEXT_UNAVAILABLE, "当前没有可用的 Activity"));
            return;
        }
        UpdateSession session = null;
        try {
            synchronized (lock) {
                // Only a running download blocks a new update. A dialog that is open without a
                // downloader, such as READY or FAILED, is cancelled and replaced.
                if (downloader != null) {
                    notifyFailureBeforeDownload(listener, CGAppUpdateErrors.create(CGAppUpdateErrors.UPDATE_IN_PROGRESS, "已有应用更新正在下载"));
                    return;
                }
                if (dialog.isTaskActive()) {
                    logInfo("dismiss previous update dialog");
                    dialog.cancelTask();
                }
                // The session keeps the application context, so later downloads do not hold the
                // Activity.
                session = new UpdateSession(activity.getApplicationContext(), info, cgAppUpdateConfig, listener);
                dialog.startTask(session, activity);
                // READY and currentSession are set only after startTask returns, so a throwing
                // startTask leaves no half-made session current.
                session.state = CGAppUpdateState.READY;
                currentSession = session;
            }
            logInfo("update session created, partFile=" + session.partFile.getAbsolutePath()
                    + ", apkFile=" + session.apkFile.getAbsolutePath());
            logInfo("update dialog shown, state=READY");
        } catch (Exception exception) {
            synchronized (lock) {
                if (currentSession == session) {
                    currentSession = null;
                }
                dialog.cancelTask();
            }
            notifyFailureBeforeDownload(listener, CGAppUpdateErrors.create(CGAppUpdateErrors.CONTEXT_UNAVAILABLE, "无法打开应用更新弹窗", exception));
        }
    }

    /**
     * PAUSED is set at once under lock, and the downloader's onPaused callback sets it again later
     * with the paused progress. This matters to handlePrimaryClick, whose next click then resumes.
     */
    public static void pauseAppDownload() {
        synchronized (lock) {
            if (currentSession == null || currentSession.state != CGAppUpdateState.DOWNLOADING || downloader == null) {
                logInfo("pause ignored, no running downloader");
                return;
            }
            logInfo("pause download request");
            downloader.pause();
            currentSession.state = CGAppUpdateState.PAUSED;
        }
    }

    /**
     * A COMPLETED session is never cancelled. With a downloader, cancel ends in its onCancelled
     * and the cleanup follows. Without one, as in READY or FAILED, the files are cleaned up here.
     * With no session nothing happens.
     */
    public static void cancelAppDownload() {
        final UpdateSession session;
        final CGAppUpdateDownloader target;
        synchronized (lock) {
            session = currentSession;
            target = downloader;
            if (session != null && session.state == CGAppUpdateState.COMPLETED) {
                logInfo("cancel ignored, download already completed");
                return;
            }
        }
        if (target != null) {
            logInfo("cancel download request");
            target.cancel();
        } else if (session != null) {
            logInfo("cancel session without active downloader");
            cleanupCancelled(session);
        }
    }

    /**
     * Reports IDLE when no session has been made current. Otherwise it returns the current
     * session's state, read without lock.
     */
    public CGAppUpdateState getState() {
        UpdateSession session = currentSession;
        return session == null ? CGAppUpdateState.IDLE : session.state;
    }

    public CGAppUpdateProgress getProgress() {
        UpdateSession session = currentSession;
        return session == null ? null : session.progress;
    }
}
