package com.caltanix.sdk.unity3d.advertising;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Implemented by the game. Advertising answers arrive here as one JSON text whose
 * "callback_function_name" names the game-side handler.
 */
public interface CGAdvertisingUnityCallBack extends Proguard {
    void onAdvertisingCommon(String json);
}
