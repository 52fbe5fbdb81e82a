/*
 * Exposes the shared TapTime clock to page scripts through one annotated method that returns
 * milliseconds.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.JavascriptInterface

/**
 * The object a page reaches as `window.TapSDKTime`: the injected clock script reads `now()`.
 */
internal class TapTimeJavascriptInterface {
    @JavascriptInterface
    fun now(): Long = TapTime.getCurrentTimeInMillis()
}
