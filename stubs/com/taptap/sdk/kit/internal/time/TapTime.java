// Stand-in for the TapTap SDK's clock (the SDK is not served to this build). The real one is kept
// in step with TapTap's server; this one is the device clock.
package com.taptap.sdk.kit.internal.time;

public final class TapTime {
    private TapTime() {
    }

    public static long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
