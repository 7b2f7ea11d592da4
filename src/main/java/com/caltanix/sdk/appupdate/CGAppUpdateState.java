/*
 * Names the states an UpdateSession can be in; a new session starts at IDLE.
 */
package com.caltanix.sdk.appupdate;

public enum CGAppUpdateState {
    IDLE,
    READY,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
