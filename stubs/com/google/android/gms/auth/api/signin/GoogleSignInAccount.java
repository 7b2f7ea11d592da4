/*
 * Holds one account's profile fields, tokens and granted scopes; toJson and fromJson carry it
 * through the signed-in state that GoogleSignIn keeps, with the scopes stored as their URI
 * strings.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount, with the getter names the SDK calls
 * (obfuscated): d1 = getId, k = getDisplayName, c0 = getEmail, e1 = getIdToken,
 * h1 = getServerAuthCode.
 */
public class GoogleSignInAccount {

    final String id;
    final String displayName;
    final String email;
    final String photoUrl;
    final String idToken;
    final String serverAuthCode;
    final Set<Scope> grantedScopes = new LinkedHashSet<>();

    GoogleSignInAccount(String id, String displayName, String email, String photoUrl, String idToken, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String d1() {
        return id;
    }

    public String k() {
        return displayName;
    }

    public String c0() {
        return email;
    }

    public String e1() {
        return idToken;
    }

    public String h1() {
        return serverAuthCode;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    JSONObject toJson() throws JSONException {
        JSONArray scopes = new JSONArray();
        for (Scope scope : grantedScopes) {
            scopes.put(scope.getScopeUri());
        }
        return new JSONObject().put("id", id).put("name", displayName).put("email", email)
                .put("photo", photoUrl).put("id_token", idToken).put("auth_code", serverAuthCode)
                .put("scopes", scopes);
    }

    static GoogleSignInAccount fromJson(JSONObject json) {
        GoogleSignInAccount account = new GoogleSignInAccount(json.optString("id"), json.optString("name", null),
                json.optString("email", null), json.optString("photo", null),
                json.optString("id_token", null), json.optString("auth_code", null));
        JSONArray scopes = json.optJSONArray("scopes");
        for (int i = 0; scopes != null && i < scopes.length(); i++) {
            account.grantedScopes.add(new Scope(scopes.optString(i)));
        }
        return account;
    }
}
