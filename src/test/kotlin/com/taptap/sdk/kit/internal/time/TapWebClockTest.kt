/*
 * Tests TapWebClock, which serves a clock script and inserts a script tag for it into HTML that a
 * WebView shows. intercept returns the script only for its exact path on certain HTTPS hosts, and
 * the script reads window.TapSDKTime.now(), backed by the interface that install adds.
 * injectIntoResponse rewrites only main-frame GET HTML from those hosts, up to MAX_HTML_BYTES,
 * keeping the page's charset. fetchInjectedDocument loads a page itself from a local HttpServer
 * with an always-true predicate. It takes cookies from a CookieSink, gives Set-Cookie back to it,
 * turns redirects into a bounce page, decodes gzip and leaves error pages alone. Each test's
 * server is stopped in stop().
 */
package com.taptap.sdk.kit.internal.time

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class TapWebClockTest {

    /**
     * The exact tag injectIntoResponse and fetchInjectedDocument are expected to insert.
     */
    private val tag = "<script src=\"/__tapsdk_web_clock__.js\"></script>"
    private var server: HttpServer? = null

    @After
    fun stop() {
        server?.stop(0)
    }

    /**
     * A minimal request with adjustable main-frame flag and method, so tests can trigger each
     * pass-through case.
     */
    private fun request(url: String, mainFrame: Boolean = true, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * The encoding defaults to null, which leaves the charset to be found in the page itself, as
     * the GBK test relies on.
     */
    private fun html(body: ByteArray, mime: String = "text/html", encoding: String? = null) =
        WebResourceResponse(mime, encoding, body.inputStream())

    /**
     * Injects a UTF-8 page served from an accepted host and returns the result as text.
     */
    private fun inject(page: String, url: String = "https://pages.alpha.example/login") =
        TapWebClock.injectIntoResponse(request(url), html(page.toByteArray(), encoding = "utf-8"))!!.data.reader().readText()

    @Test
    fun clockScriptIsServedOnlyAtItsPathOnListedHttpsHosts() {
        // A subdomain host is accepted, and the script is served as JavaScript with "no-store"
        // caching.
        val script = TapWebClock.intercept("https://login.pages.gw.beta.example/__tapsdk_web_clock__.js")!!
        assertEquals("application/javascript", script.mimeType)
        assertEquals("no-store", script.responseHeaders["Cache-Control"])
        assertTrue(script.data.reader().readText().contains("window.TapSDKTime.now()"))
        // Lookalike hosts, plain http and a longer path all return null.
        for (url in listOf(
            "https://xpages.alpha.example/__tapsdk_web_clock__.js",
            "https://pages.alpha.example.evil.example/__tapsdk_web_clock__.js",
            "http://pages.alpha.example/__tapsdk_web_clock__.js",
            "https://pages.alpha.example/__tapsdk_web_clock__.js.map",
        )) {
            assertNull(url, TapWebClock.intercept(url))
        }
    }

    @Test
    fun installAndLoadAddTheTimeInterfaceOnceAndLoadWithTheUserAgent() {
        val added = mutableListOf<Any>()
        // This WebView subclass records addJavascriptInterface calls instead of adding them.
        val webView = object : WebView(Robolectric.buildActivity(Activity::class.java).setup().get()) {
            override fun addJavascriptInterface(obj: Any, name: String) {
                assertEquals("TapSDKTime", name)
                added += obj
            }
        }
        val loads = mutableListOf<Map<String, String>>()
        TapWebClock.install(webView)
        // Headers without a User-Agent get the WebView's user agent string added.
        TapWebClock.load(webView, "https://pages.alpha.example/", mapOf("X-A" to "1")) { _, headers -> loads += headers }
        // A lower-case "user-agent" counts as present, so the headers are passed on as given.
        TapWebClock.load(webView, "https://pages.alpha.example/", mapOf("user-agent" to "Game")) { _, headers -> loads += headers }
        // A blank URL loads nothing, which is why only two loads are recorded.
        TapWebClock.load(webView, " ") { _, headers -> loads += headers }
        // Only one interface object is added across install and all the loads.
        assertEquals(1, added.size)
        assertEquals(mapOf("X-A" to "1", "User-Agent" to webView.settings.userAgentString), loads[0])
        assertEquals(mapOf("user-agent" to "Game"), loads[1])
        assertEquals(2, loads.size)

        val before = TapTime.getCurrentTimeInMillis()
        val now = (added[0] as TapTimeJavascriptInterface).now()
        // now() must fall between two direct TapTime reads, which shows it reads the same clock.
        assertTrue(now >= before && now <= TapTime.getCurrentTimeInMillis())
    }

    @Test
    fun theTagGoesAfterTheFirstRealHeadElseHtmlElseFirstAndOnlyOnce() {
        // The tag goes after the first real <head>, skipping one inside a comment and one inside a
        // script string.
        assertEquals(
            "<!-- <head> --><html><script>var s = '<head>';</script><head>$tag<title>x</title></head></html>",
            inject("<!-- <head> --><html><script>var s = '<head>';</script><head><title>x</title></head></html>")
        )
        // Without a head, the tag goes right after the opening <html> tag, attributes included.
        assertEquals("<html lang=\"zh\">$tag<body></body></html>", inject("<html lang=\"zh\"><body></body></html>"))
        assertEquals("$tag<p>hi</p>", inject("<p>hi</p>"))
        val tagged = "<html><head>$tag</head></html>"
        // A page that already carries the tag comes back unchanged.
        assertEquals(tagged, inject(tagged))
    }

    @Test
    fun aGbkPageKeepsItsCharset() {
        val gbk = charset("GBK")
        val page = "<html><head><meta charset=\"gbk\"><title>心动都市</title></head></html>"
        // The bytes are GBK and no encoding is given, so the meta charset must drive both the
        // decoding and the re-encoding.
        val injected = TapWebClock.injectIntoResponse(request("https://pages.delta.example/"), html(page.toByteArray(gbk)))!!
        assertEquals(page.replace("<head>", "<head>$tag"), String(injected.data.readBytes(), gbk))
    }

    @Test
    fun otherResponsesComeBackAsGivenAndLargePagesPassThrough() {
        val page = "<html><head></head></html>".toByteArray()
        val url = "https://pages.alpha.example/"
        // Non-HTML, POST, subframe and unlisted-host responses come back as the same object.
        for ((req, response) in listOf(
            request(url) to html(page, "application/json"),
            request(url, method = "POST") to html(page),
            request(url, mainFrame = false) to html(page),
            request("https://pages.example/") to html(page),
        )) {
            assertSame(response, TapWebClock.injectIntoResponse(req, response))
        }
        // A page longer than MAX_HTML_BYTES passes through byte for byte, even though it has a
        // head.
        val large = page + ByteArray(TapWebClock.MAX_HTML_BYTES) { 'a'.code.toByte() }
        assertArrayEquals(large, TapWebClock.injectIntoResponse(request(url), html(large))!!.data.readBytes())
    }

    /** Serves one path on 127.0.0.1 and records the Cookie header that reached it. */
    private fun serve(status: Int, body: ByteArray, vararg headers: Pair<String, String>): Pair<String, MutableList<String?>> {
        val cookies = mutableListOf<String?>()
        // Port 0 lets the system pick a free port, and every request's Cookie header is recorded.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                cookies += exchange.requestHeaders.getFirst("Cookie")
                headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}/login" to cookies
    }

    private class Jar : TapWebClock.CookieSink {
        val saved = mutableListOf<String>()
        /**
         * Returns "sid=1" for any URL and keeps each Set-Cookie the fetch passes back.
         */
        override fun getCookie(url: String) = "sid=1"
        override fun saveFromResponse(url: String, setCookies: List<String>) {
            saved += setCookies
        }
    }

    private fun fetch(url: String, jar: TapWebClock.CookieSink = Jar()) =
        TapWebClock.fetchInjectedDocument(url, mapOf("Cookie" to "ignored"), { true }, jar)!!

    @Test
    fun aFetchedPageComesBackInjectedWithItsCookiesHandled() {
        val (url, cookies) = serve(
            200, "<html><head></head></html>".toByteArray(),
            "Content-Type" to "text/html; charset=utf-8", "Set-Cookie" to "sid=2", "Keep-Alive" to "timeout=5", "X-Page" to "login"
        )
        val jar = Jar()
        val document = fetch(url, jar)
        assertEquals("<html><head>$tag</head></html>", document.html)
        assertEquals(listOf("sid=1"), cookies)
        assertEquals(listOf("sid=2"), jar.saved)
        assertEquals("login", document.header("X-Page"))
        // Set-Cookie, Keep-Alive and Content-Length are dropped from the document's headers.
        for (dropped in listOf("Set-Cookie", "Keep-Alive", "Content-Length")) {
            assertNull(dropped, document.header(dropped))
        }
    }

    @Test
    fun aRedirectBecomesABouncePage() {
        val (url, _) = serve(302, ByteArray(0), "Location" to "/next?a=1")
        val document = fetch(url)
        assertEquals(200, document.statusCode)
        // A 302 becomes a 200 page that calls location.replace with the Location resolved against
        // the request URL.
        assertTrue(document.html.contains("location.replace(\"${url.replace("/login", "/next?a=1")}\")"))
    }

    @Test
    fun aGzipPageIsDecodedAndAnErrorPageIsNotInjected() {
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("<html><head></head></html>".toByteArray()) } }
        val (url, _) = serve(200, zipped.toByteArray(), "Content-Type" to "text/html", "Content-Encoding" to "gzip")
        val document = fetch(url)
        assertEquals("<html><head>$tag</head></html>", document.html)
        // The body comes back already decoded, so Content-Encoding is removed.
        assertNull(document.header("Content-Encoding"))
        // Stops the first server before serve() replaces it.
        stop()

        val (errorUrl, _) = serve(404, "<html><head></head></html>".toByteArray(), "Content-Type" to "text/html")
        val error = fetch(errorUrl)
        assertEquals(404, error.statusCode)
        // A 404 keeps its status and its HTML is not injected.
        assertFalse(error.html.contains(tag))
    }

    @Test
    fun aFetchedBodyOverTheLimitStreamsThroughUnchanged() {
        val large = "<html><head></head>".toByteArray() + ByteArray(TapWebClock.MAX_HTML_BYTES) { 'b'.code.toByte() }
        val (url, _) = serve(200, large, "Content-Type" to "text/html")
        // An oversized fetched body streams from openBody() unchanged.
        assertArrayEquals(large, fetch(url).openBody().use { it.readBytes() })
    }
}
