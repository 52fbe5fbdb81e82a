/*
 * Attaches a WebViewClient whose request hook defers to TapWebClock, installs the clock on the
 * WebView and loads a login page through TapWebClock.load. It prints the URL and headers that
 * reach the WebView. It then asks the client for the clock script the way a page would and prints
 * the script's type, headers and body. Finally it passes a small HTML page through
 * injectIntoResponse and prints the page before and after.
 */
package com.caltedex.happycitizen.cn.android

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.kit.internal.time.TapWebClock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The part of TapTap's web login that wires TapWebClock into its WebView. Robolectric's WebView
 * runs no pages, so the client is called here the way the WebView would call it. Run by the
 * README's example command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class WebClockExample {

    private class WebLoginClient : WebViewClient() {
        /**
         * A null from intercept falls through to rewriteMainDocument, and a null from both lets
         * the WebView fetch the request itself.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            TapWebClock.intercept(view, request) ?: TapWebClock.rewriteMainDocument(request)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        // Only the .html URL counts as the main frame, so login.html is a page request and the .js
        // one is not.
        override fun isForMainFrame() = url.endsWith(".html")
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun run() {
        val webView = WebView(Robolectric.buildActivity(Activity::class.java).setup().get())
        val client = WebLoginClient()
        webView.webViewClient = client
        TapWebClock.install(webView)
        // TapWebClock picks the URL and headers and the lambda does the load, so the shadow's
        // lastLoadedUrl shows what it picked.
        TapWebClock.load(webView, "https://pages.alpha.example/login.html", mapOf("Accept-Language" to "zh-CN")) { url, headers ->
            webView.loadUrl(url, headers)
        }
        println("Loaded ${shadowOf(webView).lastLoadedUrl} with ${shadowOf(webView).lastAdditionalHttpHeaders}")

        val script = client.shouldInterceptRequest(webView, request("https://pages.alpha.example/__tapsdk_web_clock__.js"))!!
        println("== Clock script (${script.mimeType}, ${script.responseHeaders})")
        println(script.data.reader().readText())

        val page = "<!DOCTYPE html><html><head><title>TapTap</title></head><body>Sign in</body></html>"
        val injected = TapWebClock.injectIntoResponse(
            request("https://pages.alpha.example/login.html"),
            WebResourceResponse("text/html", "utf-8", page.byteInputStream())
        )!!
        println("== Page\n$page\n== Injected\n${injected.data.reader().readText()}")
    }
}
