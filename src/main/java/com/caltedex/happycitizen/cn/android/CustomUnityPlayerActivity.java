/*
 * Hosts the Unity player and passes each activity result on to SDKBridge, so screens started from
 * this activity can report back. The other overrides only call through to the Unity base class and
 * log lifecycle events under the tag MyApp.
 */
package com.caltedex.happycitizen.cn.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.caltedex.sdk.bridge.SDKBridge;
import com.unity3d.player.UnityPlayerActivity;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {

    private static final String TAG = "MyApp";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs after the Unity player's own handling, and every request code is passed on
        // without filtering.
        SDKBridge.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "Custom Activity created");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Activity resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Activity paused");
    }
}
