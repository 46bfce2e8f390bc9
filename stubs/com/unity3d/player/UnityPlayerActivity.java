package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unity engine's launcher activity, which is not rebuilt here. It is
 * UnityPlayer.currentActivity while it lives.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Starts no engine, unlike Unity's activity, which creates its UnityPlayer view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        UnityPlayer.currentActivity = null;
        super.onDestroy();
    }
}
