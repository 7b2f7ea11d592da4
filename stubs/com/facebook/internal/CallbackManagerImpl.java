package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's CallbackManagerImpl: one callback per request code; a later
 * registration for the same code replaces the earlier one.
 */
public class CallbackManagerImpl implements CallbackManager {

    /** Request codes of the Facebook screens. */
    public static final int LOGIN = 64206;
    public static final int SHARE = 64207;
    public static final int GAME_REQUEST = 64210;
    public static final int FRIEND_FINDER = 64216;

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
