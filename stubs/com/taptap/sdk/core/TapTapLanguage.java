// Stand-in for the TapTap SDK's language choice (the SDK is not served to this build).
package com.taptap.sdk.core;

public enum TapTapLanguage {
    AUTO
}
