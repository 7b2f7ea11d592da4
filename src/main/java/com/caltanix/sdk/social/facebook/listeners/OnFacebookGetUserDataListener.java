package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.social.SocialUser;

/**
 * Result of reading the signed-in Facebook user.
 */
public interface OnFacebookGetUserDataListener {
    void onSuccess(SocialUser user);

    void onError(CGError error);
}
