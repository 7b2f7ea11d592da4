package com.caltanix.sdk.social.facebook.listeners;

/**
 * Told of a video upload's progress (percent) and when it has finished.
 */
public interface OnFacebookGamingVideoShareListener {
    void onProgress(int progress);

    void onVideoUpLoadCompleted();
}
