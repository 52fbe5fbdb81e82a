// Stand-in for the Unity engine's host activity, which is not served to this build: a plain
// Activity, so that CustomUnityPlayerActivity runs without the engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body: Unity's own class creates a UnityPlayer and shows the engine's view, while this one
 * shows nothing.
 */
public class UnityPlayerActivity extends Activity {
}
