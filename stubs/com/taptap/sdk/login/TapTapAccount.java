// Stand-in for the TapTap SDK's signed-in account (the SDK is not served to this build).
package com.taptap.sdk.login;

/**
 * Holds an account's access token, ids, name and avatar, set once and returned unchanged by
 * getters.
 */
public class TapTapAccount {
    private final AccessToken accessToken;
    private final String openId;
    private final String unionId;
    private final String name;
    private final String avatar;

    public TapTapAccount(AccessToken accessToken, String openId, String unionId, String name, String avatar) {
        this.accessToken = accessToken;
        this.openId = openId;
        this.unionId = unionId;
        this.name = name;
        this.avatar = avatar;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
