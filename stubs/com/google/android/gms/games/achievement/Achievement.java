package com.google.android.gms.games.achievement;

import android.net.Uri;

import com.google.android.gms.games.Player;

/** Stand-in for Play Games' Achievement: the members the SDK reads, with the library's constants. */
public interface Achievement {

    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    String getAchievementId();

    String getName();

    String getDescription();

    int getType();

    int getState();

    int getCurrentSteps();

    int getTotalSteps();

    long getXpValue();

    long getLastUpdatedTimestamp();

    Uri getRevealedImageUri();

    Uri getUnlockedImageUri();

    Player getPlayer();
}
