package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of asking the user for permissions: all granted, or the error.
 */
public interface OnFacebookAskPermissionListener {
    void onSuccess();

    void onError(CGError error);
}
