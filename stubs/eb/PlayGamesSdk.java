package eb;

import android.content.Context;

/** Stand-in for Play Games v2's PlayGamesSdk: initialize must come before any client. */
public final class PlayGamesSdk {

    private static boolean initialized;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    static void check() {
        if (!initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        }
    }
}
