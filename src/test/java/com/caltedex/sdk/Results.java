/*
 * Records the bridge's callbacks for the tests to read; the copy-on-write list lets worker threads
 * append while the test thread reads, and last() returns null until a result arrives.
 */
package com.caltedex.sdk;

import com.caltedex.sdk.bridge.ISDKBridgeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each result that SDKBridge hands to the game as "requestId code message". */
public class Results implements ISDKBridgeCallback {
    public final List<String> all = new CopyOnWriteArrayList<String>();

    @Override
    public void onResult(String requestId, int code, String message) {
        all.add(requestId + " " + code + " " + message);
    }

    public String last() {
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
