package com.caltanix.sdk.unity3d.core;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Implemented by the game. Every asynchronous answer of the wrappers arrives here as one JSON text
 * whose "callback_function_name" names the game-side handler.
 */
public interface CGSDKUnityCallBack extends Proguard {
    void onCommonResult(String json);
}
