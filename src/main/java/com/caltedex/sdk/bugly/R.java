package com.caltedex.sdk.bugly;

/**
 * Bugly 子 SDK 的占位 R 类，提供 {@code string.app_name} 常量。
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131755043;
    }
}
