package eb;

import android.net.Uri;

import com.google.android.gms.games.Player;

/**
 * The stand-in's Play Games player on this device.
 */
final class LocalPlayer implements Player {

    /**
     * A fixed id, name and icon URLs, where Play Games returns the signed-in account's own.
     */
    static final String PLAYER_ID = "g08310557201448312345";
    static final String DISPLAY_NAME = "Courier Ace";
    static final String ICON_URL = "https://lh3.googleusercontent.com/games/" + PLAYER_ID + "/icon.png";

    @Override
    public String getPlayerId() {
        return PLAYER_ID;
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public boolean hasIconImage() {
        return true;
    }

    @Override
    public String getIconImageUrl() {
        return ICON_URL;
    }

    @Override
    public Uri getIconImageUri() {
        return Uri.parse(ICON_URL);
    }

    @Override
    public Uri getHiResImageUri() {
        return Uri.parse(ICON_URL.replace("icon.png", "icon_hires.png"));
    }

    @Override
    public long getRetrievedTimestamp() {
        return System.currentTimeMillis();
    }
}
