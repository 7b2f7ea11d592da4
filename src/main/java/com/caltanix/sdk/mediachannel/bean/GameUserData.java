package com.caltanix.sdk.mediachannel.bean;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's user data (role, server, level …) as the game sends it, handed on to a media
 * channel's core through submitGameUserData.
 */
public class GameUserData implements Proguard {

    public final JSONObject data;

    public GameUserData(JSONObject data) {
        this.data = data;
    }

    /**
     * Null for an empty or malformed string.
     */
    public static GameUserData stringToGameUserData(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new GameUserData(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
