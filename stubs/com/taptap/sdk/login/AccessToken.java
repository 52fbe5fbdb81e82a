// Stand-in for the TapTap SDK's MAC access token (the SDK is not served to this build).
package com.taptap.sdk.login;

public class AccessToken {
    private final String kid;
    private final String macKey;
    private final String macAlgorithm;
    private final String tokenType;

    public AccessToken(String kid, String macKey, String macAlgorithm, String tokenType) {
        this.kid = kid;
        this.macKey = macKey;
        this.macAlgorithm = macAlgorithm;
        this.tokenType = tokenType;
    }

    public String getKid() {
        return kid;
    }

    public String getMacKey() {
        return macKey;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    public String getTokenType() {
        return tokenType;
    }
}
