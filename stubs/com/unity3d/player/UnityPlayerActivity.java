/*
 * Stand-in for Unity's UnityPlayerActivity, the activity that hosts the engine. The engine itself
 * is not rebuilt: this activity only keeps UnityPlayer.currentActivity in step with its life.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnityPlayer.currentActivity = null;
    }
}
