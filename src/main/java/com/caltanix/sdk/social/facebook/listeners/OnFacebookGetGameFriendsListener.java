package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

import org.json.JSONArray;

/**
 * Result of a friends query: Graph's "data" array as it came.
 */
public interface OnFacebookGetGameFriendsListener {
    void onSuccess(JSONArray friends);

    void onError(CGError error);
}
