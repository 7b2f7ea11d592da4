package eb;

import android.app.Activity;

/** Stand-in for Play Games v2's PlayGames: the sign-in and players clients. */
public final class PlayGames {

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        PlayGamesSdk.check();
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        PlayGamesSdk.check();
        return new PlayersClient();
    }
}
