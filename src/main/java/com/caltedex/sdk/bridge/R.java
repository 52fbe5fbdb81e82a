package com.caltedex.sdk.bridge;

/**
 * 占位 R 类。
 */
public final class R {
    private R() {
    }
}
