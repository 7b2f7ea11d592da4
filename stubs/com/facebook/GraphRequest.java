package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest. Graph answers from the account of the request's
 * token (see AccessToken): "me" (the fields asked for; email, gender and link only with the
 * email, user_gender and user_link permissions), "me/friends" (the friends who play the game,
 * with user_friends) and "me/invitable_friends" (the others). A missing, expired or replaced token
 * gets error 190. The callback runs on the main thread, as the SDK's does.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    private final AccessToken token;
    private final String path;
    private Bundle parameters;
    private final Callback callback;

    /**
     * The HTTP method is ignored here, so every request is answered as a read; the SDK sends the
     * request with the given method.
     */
    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.path = path.startsWith("/") ? path.substring(1) : path;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, final GraphJSONArrayCallback callback) {
        return new GraphRequest(token, "me/friends", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data"), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The whole request runs on the main thread here; the SDK does the work off it and posts
        // only the callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        // A token that is not the current one is refused here; the SDK sends the request's own
        // token and lets Graph judge it.
        if (token == null || token != AccessToken.getCurrentAccessToken() || token.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(190, "Invalid OAuth access token."));
        }
        try {
            JSONObject account = token.getAccount();
            String fields = parameters.getString("fields", path.equals("me") ? "id,name" : "id,name,picture");
            switch (path) {
                case "me":
                    return new GraphResponse(user(account, fields, true), null);
                case "me/friends":
                case "me/invitable_friends":
                    JSONArray data = new JSONArray();
                    JSONArray friends = account.optJSONArray("friends");
                    boolean playing = path.equals("me/friends");
                    int limit = Integer.parseInt(parameters.getString("limit", "25"));
                    for (int i = 0; friends != null && i < friends.length() && data.length() < limit; i++) {
                        JSONObject friend = friends.getJSONObject(i);
                        if (token.getPermissions().contains("user_friends") && friend.optBoolean("installed") == playing) {
                            data.put(user(friend, fields, false));
                        }
                    }
                    return new GraphResponse(new JSONObject().put("data", data)
                            .put("summary", new JSONObject().put("total_count", friends == null ? 0 : friends.length())), null);
                default:
                    return new GraphResponse(null, new FacebookRequestError(803, "Unknown path components: /" + path));
            }
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(1, e.toString()));
        }
    }

    /** The asked fields of a user that this token may read. */
    private JSONObject user(JSONObject who, String fields, boolean self) throws Exception {
        List<String> asked = Arrays.asList(fields.split(","));
        JSONObject user = new JSONObject();
        for (String field : asked) {
            String needs = field.equals("email") ? "email" : field.equals("gender") ? "user_gender" : field.equals("link") ? "user_link" : null;
            if (!who.has(field) || (needs != null && !(self && token.getPermissions().contains(needs)))) {
                continue;
            }
            if (field.equals("picture")) {
                // Only url and is_silhouette, fixed at false, are given; Graph's picture data also
                // has height and width.
                user.put("picture", new JSONObject().put("data", new JSONObject().put("url", who.getString("picture")).put("is_silhouette", false)));
            } else {
                user.put(field, who.get(field));
            }
        }
        return user;
    }
}
