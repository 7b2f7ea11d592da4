package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Sign-In's GoogleSignIn. The signed-in account is kept on the device's side
 * (Play services), outside the app. The sign-in
 * screen (the intent of GoogleSignInClient.getSignInIntent) answers with the account the user
 * picked: the result's data names a file holding that account ({"id","name","email","photo"}); no
 * data is the user backing out. A sign-in issues an ID token and a server auth code for the
 * options' client id.
 */
public final class GoogleSignIn {

    /** The account signed in to this app, as Play services holds it; null when signed out. */
    static String signedIn;
    static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;

    /** The client whose sign-in screen was started last. */
    static GoogleSignInClient pendingClient;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String stored = signedIn;
        if (stored == null) {
            return null;
        }
        try {
            return GoogleSignInAccount.fromJson(new JSONObject(stored));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getApplicationContext(), options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getData() == null || pendingClient == null) {
            return Tasks.forException(new ua.a_2(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        try {
            File file = new File(data.getData().getPath());
            JSONObject picked = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            GoogleSignInAccount account = signIn(picked, pendingClient.options);
            return Tasks.forResult(account);
        } catch (Exception e) {
            return Tasks.forException(new ua.a_2(8, "internal error: " + e.getMessage()));
        }
    }

    /** Signs the account in for these options: fresh tokens, the options' scopes granted, stored. */
    static GoogleSignInAccount signIn(JSONObject who, GoogleSignInOptions options) throws Exception {
        String id = who.getString("id");
        String idToken = null;
        if (options.idTokenRequested) {
            String claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", options.serverClientId)
                    .put("sub", id).put("email", who.optString("email")).put("iat", System.currentTimeMillis() / 1000L).toString();
            idToken = "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".";
        }
        String authCode = options.serverAuthCodeRequested ? "4/" + UUID.randomUUID().toString().replace("-", "") : null;
        GoogleSignInAccount account = new GoogleSignInAccount(id, who.optString("name", null),
                who.optString("email", null), who.optString("photo", null), idToken, authCode);
        account.grantedScopes.addAll(options.scopes);
        signedIn = account.toJson().toString();
        return account;
    }
}
