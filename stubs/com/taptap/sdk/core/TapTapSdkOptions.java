// Stand-in for the TapTap SDK's init options (the SDK is not served to this build). Only the
// client id and token are read here; the other options have nothing to act on.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    final String clientId;
    final String clientToken;

    public TapTapSdkOptions(String clientId, String clientToken, int region, String channel,
                            boolean enableLog, TapTapLanguage preferredLanguage, int screenOrientation) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }
}
