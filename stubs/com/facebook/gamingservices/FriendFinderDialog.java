package com.facebook.gamingservices;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;

/**
 * Stand-in for the Facebook SDK's FriendFinderDialog (Facebook's friend finder screen, action
 * com.facebook.FRIEND_FINDER, request code 64216; see FacebookDialogBase).
 */
public class FriendFinderDialog extends FacebookDialogBase<Void, FriendFinderDialog.Result> {

    public static final class Result {
        @Override
        public String toString() {
            return "FriendFinderDialog.Result";
        }
    }

    public FriendFinderDialog(Activity activity) {
        super(activity, CallbackManagerImpl.FRIEND_FINDER, "com.facebook.FRIEND_FINDER");
    }

    public void show() {
        show(null);
    }

    /**
     * Accepts every call; the Facebook SDK refuses to open the friend finder without a current,
     * unexpired access token.
     */
    @Override
    protected String invalid(Void content) {
        return null;
    }

    @Override
    protected Result complete(Void content, Intent data) {
        return new Result();
    }
}
