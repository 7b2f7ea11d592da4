package eb;

/** Stand-in for Play Games v2's AuthenticationResult (the SDK names its package eb). */
public class AuthenticationResult {

    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
