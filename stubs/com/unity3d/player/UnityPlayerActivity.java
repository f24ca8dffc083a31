// Stand-in for the Unity engine's UnityPlayerActivity: the engine is not rebuilt here. It is a
// plain Activity with the one member that MainActivity overrides besides Activity's own.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
    /** Called when the Unity player has been unloaded; the engine itself does nothing more here. */
    public void onUnityPlayerUnloaded() {
    }
}
