package com.facebook;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's Profile: the signed-in user's public profile, set when a login
 * completes and cleared at logout (see AccessToken).
 */
public final class Profile {

    private static volatile Profile current;

    private final String id;
    private final String name;
    private final String pictureUrl;

    public Profile(String id, String name, String pictureUrl) {
        this.id = id;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The profile picture at the asked size; null when the user has none. */
    public Uri getProfilePictureUri(int width, int height) {
        if (pictureUrl == null || pictureUrl.isEmpty()) {
            return null;
        }
        return Uri.parse(pictureUrl).buildUpon().appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
