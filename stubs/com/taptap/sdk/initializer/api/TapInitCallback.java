// Stand-in for the TapTap SDK's init callback (the SDK is not served to this build).
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String error);
}
