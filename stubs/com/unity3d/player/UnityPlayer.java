package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): the current activity, and
 * UnitySendMessage printing what the SDK sends to a game object.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[unity] " + gameObject + "." + method + "(" + message + ")");
    }
}
