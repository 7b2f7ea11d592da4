package eb;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Play Games v2's GamesSignInClient. signIn completes for the device's local player;
 * a server auth code is issued only to a signed-in game.
 */
public class GamesSignInClient {

    /** Whether this game is signed in to Play Games (held by Play Games, outside the app). */
    static boolean signedIn;

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        signedIn = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!signedIn) {
            return Tasks.forException(new IllegalStateException("not signed in to Play Games"));
        }
        return Tasks.forResult("4/" + UUID.randomUUID().toString().replace("-", ""));
    }
}
