/*
 * Component callbacks that clear the shared KeybP.isForeground flag when the system reports the
 * app's UI is hidden; configuration changes and low-memory events are ignored.
 */
package com.dorvora.sunscoolplugin;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.Log;

public class MemoryBoss implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            KeybP.isForeground = false;
            Log.d("LOCAL_NOTIFICATION", "Set  isForeground = false  [from MemoryBoss : onTrimMemory(...)]");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }
}
