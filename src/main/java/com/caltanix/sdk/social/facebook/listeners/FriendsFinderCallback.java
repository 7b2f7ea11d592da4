package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of the friend finder dialog.
 */
public interface FriendsFinderCallback {
    void onSuccess();

    void onCancel();

    void onError(CGError error);
}
