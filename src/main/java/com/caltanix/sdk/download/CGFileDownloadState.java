package com.caltanix.sdk.download;

/** Lifecycle state of a file download. */
public enum CGFileDownloadState {

    /**
     * PAUSED, COMPLETED, FAILED and CANCELLED match the listener's onPaused, onCompleted, onFailed
     * and onCancelled.
     */
    IDLE,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
