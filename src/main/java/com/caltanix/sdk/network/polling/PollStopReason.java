package com.caltanix.sdk.network.polling;

/**
 * Why a polling loop ended.
 */
public enum PollStopReason {
    user_requested,
    completed_after_success,
    completed_after_failure
}
