package com.caltanix.sdk.social.facebook.listeners;

/**
 * Told when an image upload to the gaming media library has finished.
 */
public interface OnFacebookGamingImageShareListener {
    void onImageUpLoadCompleted();
}
