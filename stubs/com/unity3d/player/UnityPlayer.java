package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the host that loads this plug-in and is not rebuilt here. It holds
 * the activity it runs in and the call the plug-in uses. Each message is logged under the tag
 * "UnityPlayer" as "<object>.<method> <text>", so a run prints what Unity received and a test reads it.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Nothing reaches a game object; Unity's player delivers it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + " " + message);
    }
}
