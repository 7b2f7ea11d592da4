/*
 * Keeps at most one update dialog alive and routes session-scoped UI changes to it. startTask and
 * restoreTask dismiss any previous dialog before creating and showing a new one bound to a
 * session, and restoreTask then replays a saved state and progress. Later state and progress calls
 * take effect only while the held dialog is showing and belongs to the same session object,
 * compared by reference. Primary clicks and dismiss requests from the dialog are forwarded to the
 * listener, with the held dialog cleared first on dismiss.
 */
package com.caltanix.sdk.appupdate;

import android.app.Activity;

final class AppUpdateTaskManager {

    interface AppUpdateTaskListener {

        void onTaskUpdated(UpdateSession session);

        void onTaskEnded(UpdateSession session);
    }

    private final AppUpdateTaskListener listener;

    /**
     * Null when nothing has been started, or after a cancel, a dismiss request or a failed show.
     */
    private UpdateDialog currentTask;

    AppUpdateTaskManager(AppUpdateTaskListener listener) {
        this.listener = listener;
    }

    void cancelTask() {
        if (currentTask != null) {
            currentTask.dismissIfShowing();
            currentTask = null;
        }
    }

    void startTask(UpdateSession session, Activity activity) {
        // Dismissing the previous dialog first keeps two update dialogs from stacking.
        cancelTask();
        UpdateDialog dialog = createTask(session, activity);
        currentTask = dialog;
        // If show throws, the dialog is dropped as current only if it still is, and the exception
        // is rethrown to the caller.
        try {
            dialog.show();
        } catch (RuntimeException e) {
            clearIfCurrent(dialog);
            throw e;
        }
    }

    void resumeDownload(UpdateSession session) {
        if (!isTaskRunningFor(session)) return;
        currentTask.showDownloadingState();
    }

    void pauseDownload(UpdateSession session) {
        if (!isTaskRunningFor(session)) return;
        currentTask.showPausedState();
    }

    void restoreTask(UpdateSession session, Activity activity,
                     CGAppUpdateState state, CGAppUpdateProgress progress) {
        cancelTask();
        UpdateDialog dialog = createTask(session, activity);
        currentTask = dialog;
        try {
            dialog.show();
            // Any state other than DOWNLOADING, PAUSED or FAILED leaves the dialog as it looks
            // right after show.
            if (state == CGAppUpdateState.DOWNLOADING) {
                dialog.showDownloadingState();
            } else if (state == CGAppUpdateState.PAUSED) {
                dialog.showPausedState();
            } else if (state == CGAppUpdateState.FAILED) {
                dialog.showFailedState();
            }
            // A null progress skips the progress replay and keeps the dialog's initial progress
            // display.
            if (progress != null) {
                dialog.updateProgress(progress);
            }
        } catch (RuntimeException e) {
            clearIfCurrent(dialog);
            throw e;
        }
    }

    void failTask(UpdateSession session) {
        if (!isTaskRunningFor(session)) return;
        currentTask.showFailedState();
    }

    void updateProgress(UpdateSession session, CGAppUpdateProgress progress) {
        if (!isTaskRunningFor(session)) return;
        currentTask.updateProgress(progress);
    }

    boolean isTaskActive() {
        // Requires the dialog to be showing as well, so a held dialog that was hidden without a
        // dismiss request counts as inactive.
        return currentTask != null && currentTask.isShowing();
    }

    private UpdateDialog createTask(final UpdateSession session, Activity activity) {
        return new UpdateDialog(session, activity, new UpdateDialog.DialogActionListener() {
            @Override
            public void onPrimaryClicked(UpdateDialog dialog) {
                listener.onTaskUpdated(session);
            }

            @Override
            public void onDismissRequested(UpdateDialog dialog) {
                // Cleared before notifying, and only if this dialog is still current, so a late
                // dismiss from a replaced dialog does not drop the newer one.
                clearIfCurrent(dialog);
                listener.onTaskEnded(session);
            }
        });
    }

    private boolean isTaskRunningFor(UpdateSession session) {
        // A null session, a hidden dialog or a different session object all make the calling
        // update a silent no-op.
        return session != null && currentTask != null
                && currentTask.isShowing() && currentTask.getSession() == session;
    }

    private void clearIfCurrent(UpdateDialog dialog) {
        if (currentTask == dialog) {
            currentTask = null;
        }
    }
}
