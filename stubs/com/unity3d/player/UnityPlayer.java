/*
 * Stand-in for Unity's UnityPlayer. The engine is not rebuilt: a message sent to it is written
 * as a log line under the tag "Unity", where a run or a test reads what Unity was sent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
