// Stand-in for the TapTap SDK's init options (the SDK is not served to this build).
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    final String clientId;
    final String clientToken;
    final int region;
    final String channel;
    final boolean enableLog;
    final TapTapLanguage preferredLanguage;
    final int screenOrientation;

    public TapTapSdkOptions(String clientId, String clientToken, int region, String channel,
                            boolean enableLog, TapTapLanguage preferredLanguage, int screenOrientation) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
        this.channel = channel;
        this.enableLog = enableLog;
        this.preferredLanguage = preferredLanguage;
        this.screenOrientation = screenOrientation;
    }
}
