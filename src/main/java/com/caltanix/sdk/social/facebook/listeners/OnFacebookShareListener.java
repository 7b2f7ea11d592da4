package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

/**
 * Result of a Facebook share: the id of the post, or the error that stopped it.
 */
public interface OnFacebookShareListener {
    void onSuccess(String postId);

    void onError(CGError error);
}
