package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Unity's UnityPlayerActivity (the Unity engine is a host program and is not rebuilt
 * here). It is a plain Activity that records itself as UnityPlayer.currentActivity, as the engine's
 * activity does, and draws nothing. A new intent (a link opening the running game) becomes the
 * activity's intent, as the engine's activity sets it.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
