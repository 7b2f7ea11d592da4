package com.google.android.gms.games;

import android.net.Uri;

/** Stand-in for Play Games' Player: the members the SDK reads. */
public interface Player {

    String getPlayerId();

    String getDisplayName();

    boolean hasIconImage();

    String getIconImageUrl();

    Uri getIconImageUri();

    Uri getHiResImageUri();

    long getRetrievedTimestamp();
}
