package eb;

import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games v2's PlayersClient: the signed-in player. */
public class PlayersClient {

    public Task<Player> getCurrentPlayer() {
        if (!GamesSignInClient.signedIn) {
            return Tasks.forException(new IllegalStateException("not signed in to Play Games"));
        }
        return Tasks.forResult(new LocalPlayer());
    }
}
