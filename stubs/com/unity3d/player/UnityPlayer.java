package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds the game's
 * current activity and logs each message that the engine would deliver to a GameObject.
 */
public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /**
     * Only logs the message; Unity delivers it to the GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
