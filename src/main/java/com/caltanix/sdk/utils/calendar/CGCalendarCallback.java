package com.caltanix.sdk.utils.calendar;

import com.caltanix.sdk.error.CGSDKError;

/**
 * The result of writing an event to the system calendar.
 */
public interface CGCalendarCallback {

    void onSuccess();

    void onError(CGSDKError sdkError);
}
