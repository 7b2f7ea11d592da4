package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

import java.util.List;

/**
 * Result of a game request: its id and the ids of the friends it went to.
 */
public interface OnFacebookSendGameRequestListener {
    void onSuccess(String requestId, List<String> recipients);

    void onError(CGError error);
}
