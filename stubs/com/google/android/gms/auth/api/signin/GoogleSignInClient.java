package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient (w() = signOut). A silent sign-in succeeds only
 * for an account that signed in before and granted what the options ask for; otherwise the user
 * must go through the sign-in screen.
 */
public class GoogleSignInClient {

    final Context context;
    final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(context);
        if (last == null || !GoogleSignIn.hasPermissions(last, options.b1())) {
            return Tasks.forException(new ua.a_2(GoogleSignIn.SIGN_IN_REQUIRED, "sign in required"));
        }
        try {
            return Tasks.forResult(GoogleSignIn.signIn(last.toJson(), options));
        } catch (Exception e) {
            return Tasks.forException(new ua.a_2(8, "internal error: " + e.getMessage()));
        }
    }

    public Intent getSignInIntent() {
        GoogleSignIn.pendingClient = this;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("server_client_id", options.serverClientId);
    }

    /** signOut */
    public Task<Void> w() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
