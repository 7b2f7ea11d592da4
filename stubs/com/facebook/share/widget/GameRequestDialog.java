package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GameRequestDialog (action com.facebook.GAME_REQUEST, request
 * code 64210; see FacebookDialogBase). A request needs a message; it goes to the chosen
 * recipients, who must be friends of the signed-in user, or, when none were chosen, to the
 * friends who play the game (the user sends it to all the dialog offers). Sent requests are
 * printed as "[facebook] game request ID …".
 */
public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {

    private static final AtomicLong requests = new AtomicLong();

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, CallbackManagerImpl.GAME_REQUEST, "com.facebook.GAME_REQUEST");
    }

    @Override
    protected String invalid(GameRequestContent content) {
        if (content.getMessage() == null || content.getMessage().isEmpty()) {
            return "Must specify a message for the game request";
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            return "no Facebook user signed in";
        }
        List<String> friends = friends(token, false);
        for (String recipient : content.getRecipients()) {
            if (!friends.contains(recipient)) {
                return "Not a friend of the user: " + recipient;
            }
        }
        return null;
    }

    @Override
    protected Result complete(GameRequestContent content, Intent data) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            throw new FacebookException("no Facebook user signed in");
        }
        List<String> to = content.getRecipients().isEmpty() ? friends(token, true) : content.getRecipients();
        String requestId = String.valueOf(5000000 + requests.incrementAndGet());
        System.out.println("[facebook] game request " + requestId + " \"" + content.getMessage() + "\" to " + to);
        return new Result(requestId, to);
    }

    /** The ids of the user's friends (only those who play the game, when playing). */
    private static List<String> friends(AccessToken token, boolean playing) {
        List<String> ids = new ArrayList<>();
        JSONArray friends = token.getAccount().optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject friend = friends.optJSONObject(i);
            if (!playing || friend.optBoolean("installed")) {
                ids.add(friend.optString("id"));
            }
        }
        return ids;
    }
}
