package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's AccessToken. Facebook (login, Graph, sharing, app events) is a
 * sign-in service and is not rebuilt here: the login screen answers with the account the user
 * picked (a JSON file: id, name, email, gender, link, picture, friends, declined), and the token
 * issued then carries that account, from which the Graph stand-in answers. The current token is
 * held in memory until logout.
 */
public final class AccessToken {

    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;
    private final JSONObject account;

    public AccessToken(String token, String userId, Set<String> permissions, Set<String> declinedPermissions, Date expires, JSONObject account) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        this.declinedPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(declinedPermissions));
        this.expires = expires;
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    /** The account the token was issued for (what Graph knows of the user). */
    public JSONObject getAccount() {
        return account;
    }
}
