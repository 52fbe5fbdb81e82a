package com.caltedex.sdk.wechat;

public final class R {

    private R() {}
}
