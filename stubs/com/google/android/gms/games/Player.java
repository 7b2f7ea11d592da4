package com.google.android.gms.games;

/** Stand-in for Play Games' Player: the members the SDK reads. */
public interface Player {

    String getPlayerId();

    String getDisplayName();

    boolean hasIconImage();

    String getIconImageUrl();
}
