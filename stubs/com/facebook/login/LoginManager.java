package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's LoginManager. A login starts Facebook's login screen for a
 * result (action com.facebook.LOGIN, request code 64206); its answer comes back through the app's
 * CallbackManager: canceled is the user backing out; OK with a file is the user signing in as the
 * account the file describes; OK without one is the signed-in user answering a request for more
 * permissions. The user grants what was asked except the account's "declined" permissions, on
 * top of what this account granted before; a token valid for 60 days is issued (see AccessToken).
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static final LoginManager instance = new LoginManager();

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private final Set<String> asked = new LinkedHashSet<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void setLoginBehavior(LoginBehavior behavior) {
        this.loginBehavior = behavior;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return true;
            }
            try {
                callback.onSuccess(signIn(data));
            } catch (FacebookException e) {
                callback.onError(e);
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        asked.clear();
        asked.addAll(permissions);
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("login_behavior", loginBehavior.name());
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN);
    }

    private LoginResult signIn(Intent data) {
        AccessToken before = AccessToken.getCurrentAccessToken();
        JSONObject account;
        try {
            if (data != null && data.getData() != null) {
                account = new JSONObject(new String(Files.readAllBytes(new File(data.getData().getPath()).toPath()), StandardCharsets.UTF_8));
            } else if (before != null) {
                account = before.getAccount();
            } else {
                throw new FacebookException("no account signed in");
            }
        } catch (FacebookException e) {
            throw e;
        } catch (Exception e) {
            throw new FacebookException("cannot read the account: " + e.getMessage());
        }
        String userId = account.optString("id");
        Set<String> declined = new LinkedHashSet<>();
        JSONArray refused = account.optJSONArray("declined");
        for (int i = 0; refused != null && i < refused.length(); i++) {
            declined.add(refused.optString(i));
        }
        Set<String> granted = new LinkedHashSet<>(asked);
        granted.removeAll(declined);
        Set<String> permissions = new LinkedHashSet<>(granted);
        if (before != null && userId.equals(before.getUserId())) {
            permissions.addAll(before.getPermissions());
        }
        Set<String> denied = new LinkedHashSet<>(asked);
        denied.retainAll(declined);
        AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), userId, permissions, denied,
                new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)), account);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, account.optString("name"), account.optString("picture", null)));
        return new LoginResult(token, granted, denied);
    }
}
