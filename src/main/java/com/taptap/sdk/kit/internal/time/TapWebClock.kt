/*
 * Inserts a script tag for a reserved path into HTML documents from a fixed set of HTTPS hosts,
 * and serves that path with a JavaScript patch that replaces the page's Date with one driven by
 * TapTime. The host app calls install or load to register a JavaScript interface named TapSDKTime
 * on the WebView and run the patch. Its request-interception hook calls intercept to answer the
 * script URL, and calls either injectIntoResponse or rewriteMainDocument to return HTML that
 * contains the tag. rewriteMainDocument fetches the page itself with HttpURLConnection and syncs
 * cookies through a CookieSink. It turns redirects into a small bounce page, decodes gzip, and
 * buffers at most MAX_HTML_BYTES before choosing between injecting and streaming the body through.
 * The only shared state is a weak per-WebView map that records whether the interface was added.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.annotation.RestrictTo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.GZIPInputStream

/**
 * Holds no state apart from the interface map. Every public entry point accepts nulls and then
 * returns null, returns its input unchanged, or does nothing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object TapWebClock {

    /**
     * Compared exactly against URI.path, both when serving the script and when looking for an
     * existing tag, so a query or fragment on the URL does not stop a match.
     */
    const val CLOCK_JS_PATH = "/__tapsdk_web_clock__.js"

    // Hard ceiling on how much of a document we will read/buffer/rewrite.
    const val MAX_HTML_BYTES = 2 * 1024 * 1024

    /**
     * Must match the window.TapSDKTime name that the patch script probes; renaming one without the
     * other disables native syncing.
     */
    private const val JS_INTERFACE_NAME = "TapSDKTime"
    /**
     * Weak keys let destroyed WebViews be collected. The synchronized wrapper makes each put a
     * single locked check-and-set, and its return value drives the install-once logic in
     * addJavascriptInterface.
     */
    private val javascriptInterfaceInstalled = Collections.synchronizedMap(WeakHashMap<WebView, Boolean>())
    /**
     * Applied to the document fetch only: 5,000 ms to connect and 5,000 ms for each blocking read.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000

    /**
     * The exact text injectIntoHtml inserts; its length is also reserved up front in the builder
     * capacity.
     */
    private const val CLOCK_SCRIPT_TAG = "<script src=\"$CLOCK_JS_PATH\"></script>"

    // Hosts we rewrite HTML for; the same matcher also gates serving the clock script.
    private val INJECTABLE_HOST_SUFFIXES = listOf(
        "pages.alpha.example",
        "pages.beta.example",
        "pages.gamma.example",
        "pages.delta.example",
        "pages.gw.alpha.example",
        "pages.gw.beta.example",
        "pages.gw.gamma.example",
        "pages.gw.delta.example",
    )

    /**
     * These statuses are answered with a bounce page instead of being followed; 304 is not among
     * them, so it goes through the normal path.
     */
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

    /**
     * Group 1 captures a plain charset attribute and group 2 the charset inside an http-equiv
     * content-type meta; charsetFromMeta takes whichever group is non-empty.
     */
    private val META_CHARSET = Regex(
        "<meta\\b[^>]*?(?:charset\\s*=\\s*[\"']?([A-Za-z0-9._-]+)|" +
            "http-equiv\\s*=\\s*[\"']?content-type[\"'][^>]*" +
            "charset=([A-Za-z0-9._-]+))",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    /**
     * Alternatives capture a double-quoted value (group 1), a single-quoted value (group 2) or an
     * unquoted value up to whitespace or '>' (group 3); only the first match in a tag is used.
     */
    private val SRC_ATTR = Regex(
        "src\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
        RegexOption.IGNORE_CASE
    )

    // Cookie store used by document fetches; the default is backed by android.webkit.CookieManager.
    interface CookieSink {
        // Returns the value for the outgoing Cookie header, or null or blank to send none;
        // saveFromResponse receives the raw Set-Cookie values of one response.
        fun getCookie(url: String): String?
        fun saveFromResponse(url: String, setCookies: List<String>)
    }

    /**
     * Swallows every CookieManager failure through runCatching; a failed lookup yields null, so
     * the request simply carries no Cookie header.
     */
    object AndroidCookieSink : CookieSink {
        override fun getCookie(url: String): String? =
            runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()

        override fun saveFromResponse(url: String, setCookies: List<String>) {
            // An empty list skips CookieManager entirely, including the flush.
            if (setCookies.isEmpty()) return
            runCatching {
                val cm = CookieManager.getInstance()
                setCookies.forEach { cm.setCookie(url, it) }
                // Persists the batch just written so later requests and the WebView see it.
                cm.flush()
            }
        }
    }

    /**
     * Registers the native interface first and then runs the patch in the current page. Until the
     * interface is reachable, the patched now() extrapolates from the time embedded in the script.
     */
    @JvmStatic
    fun install(webView: WebView?) {
        webView ?: return
        addJavascriptInterface(webView)
        inject(webView)
    }

    /**
     * Copies the caller's headers into an ordered map, adds the WebView's User-Agent when the
     * caller gave none, and hands the actual load to loadUrl. A null WebView leaves the headers
     * exactly as given.
     */
    @JvmStatic
    @JvmOverloads
    fun load(
        webView: WebView?,
        rawUrl: String?,
        headers: Map<String, String> = emptyMap(),
        loadUrl: (String, Map<String, String>) -> Unit
    ) {
        // A null or blank URL ends the call before loadUrl is invoked.
        if (rawUrl.isNullOrBlank()) return
        val requestHeaders = LinkedHashMap(headers)
        webView?.let { view ->
            addJavascriptInterface(view)
            try {
                val userAgent = view.settings.userAgentString
                // The case-insensitive check keeps a caller's "user-agent" from being joined by a
                // second key that differs only in case.
                if (!userAgent.isNullOrBlank() && requestHeaders.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
                    requestHeaders["User-Agent"] = userAgent
                }
            } catch (e: RuntimeException) {
                // Without the settings the headers go out as given.
            }
        }
        loadUrl(rawUrl, requestHeaders)
    }

    /**
     * Each call embeds a fresh TapTime reading. A repeat evaluation resets the shared clock state
     * but does not wrap Date again, because of the patched flag inside the script.
     */
    @JvmStatic
    fun inject(webView: WebView?) {
        webView ?: return
        try {
            webView.evaluateJavascript(webClockPatchScript(), null)
        } catch (e: RuntimeException) {
            // The page keeps its own clock.
        }
    }

    // Injects the clock script into an HTML response the WebView already has.
    @JvmStatic
    fun injectIntoResponse(
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ): WebResourceResponse? {
        response ?: return null
        // Only main-frame GETs to allowed hosts are rewritten; anything else returns the very same
        // response object.
        if (!shouldRewriteDocument(request?.url?.toString(), request?.isForMainFrame == true, request?.method)) {
            return response
        }

        val mimeType = response.mimeType.orEmpty()
        // Non-HTML responses are returned before any byte of their stream is read.
        if (!isHtmlMime(mimeType)) return response

        val source = response.data ?: return response
        // Shared with readAtMost so that bytes consumed before an exception can still be replayed
        // in the catch block.
        val prefix = ByteArrayOutputStream()

        return try {
            // For a 3 MB body, reading stops at 2,097,153 bytes with complete false, and the
            // replay stream yields those bytes followed by the rest of source.
            val read = readAtMost(source, MAX_HTML_BYTES, prefix)
            if (!read.complete) {
                // Too large to rewrite; pass through untouched (prefix replayed, then the rest).
                return response.copyResponse(replayUnread(read, source))
            }
            // Null when nothing declares a charset and the body is not valid UTF-8 that starts
            // like HTML; the buffered bytes are then served unchanged.
            val charset = resolveHtmlCharset(response.encoding, mimeType, read.bytes)
                ?: return response.copyResponse(ByteArrayInputStream(read.bytes))
            val html = String(read.bytes, charset)
            val patchedHtml = injectIntoHtml(html)
            val patchedBytes = patchedHtml.toByteArray(charset)
            // copyResponse keeps the original MIME type, encoding, status, reason and headers, and
            // swaps only the body stream.
            response.copyResponse(ByteArrayInputStream(patchedBytes))
        } catch (e: Exception) {
            // On read failure hand on what was read, followed by the rest of the original stream.
            response.copyResponse(SequenceInputStream(ByteArrayInputStream(prefix.toByteArray()), source))
        }
    }

    // Fetches the main document itself and serves it with the clock script injected.
    @JvmStatic
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        // Returning null leaves requests that do not qualify to the WebView's own loading.
        if (!shouldRewriteDocument(url, request?.isForMainFrame == true, request?.method)) return null
        // Forwarded as given, except for Accept-Encoding and Cookie, which fetchInjectedDocument
        // replaces.
        val requestHeaders = request?.requestHeaders ?: emptyMap()
        // A null document, for example after a network error or an unusable redirect, also yields
        // null, so the WebView falls back to loading the page itself.
        return fetchInjectedDocument(url ?: return null, requestHeaders)?.toResponse()
    }

    /**
     * All four intercept overloads reduce to clockScriptResponse on the URL string and answer only
     * the clock script path.
     */
    @JvmStatic
    fun intercept(request: WebResourceRequest?): WebResourceResponse? =
        intercept(null, request)

    @JvmStatic
    fun intercept(webView: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        clockScriptResponse(request?.url?.toString())

    @JvmStatic
    fun intercept(webView: WebView?, url: String?): WebResourceResponse? =
        clockScriptResponse(url)

    @JvmStatic
    fun intercept(url: String?): WebResourceResponse? =
        clockScriptResponse(url)

    /**
     * Builds the script per request with the current TapTime value. no-store keeps an older
     * embedded time from being reused on later loads.
     */
    private fun clockScriptResponse(url: String?): WebResourceResponse? {
        if (!shouldServeClockScript(url)) return null
        val body = webClockPatchScript()
        return webResponse(
            mime = "application/javascript",
            encoding = "utf-8",
            statusCode = HttpURLConnection.HTTP_OK,
            reason = "OK",
            headers = mapOf(
                "Content-Type" to "application/javascript; charset=utf-8",
                "Cache-Control" to "no-store",
            ),
            stream = ByteArrayInputStream(body.toByteArray(StandardCharsets.UTF_8))
        )
    }

    private fun addJavascriptInterface(webView: WebView) {
        // put returns the previous value: true means already installed, so return. Null (first
        // time) or false (an earlier attempt failed) goes on to install.
        if (javascriptInterfaceInstalled.put(webView, true) == true) return
        try {
            webView.addJavascriptInterface(TapTimeJavascriptInterface(), JS_INTERFACE_NAME)
        } catch (e: RuntimeException) {
            // Recording false instead of leaving true lets a later call retry the installation.
            javascriptInterfaceInstalled.put(webView, false)
        }
    }

    /**
     * The state object is rewritten on each run, but Date is wrapped only once. now() asks
     * TapSDKTime.now on the first call and again once more than 250 ms of performance.now time
     * have passed since the last sync. Otherwise it extrapolates: with tapTime 1,000,000,
     * originPerf 100 and performance.now 340, it returns 1,000,240. new Date() with no arguments
     * uses now(), while arguments pass straight to the native Date. Calling Date as a function
     * returns a string. The shared prototype keeps instanceof Date and the Date methods working.
     */
    internal fun webClockPatchScript(originTapTime: Long = TapTime.getCurrentTimeInMillis()): String =
        """
            (function(){
              try {
                var tapTime = $originTapTime;
                var originPerf = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                window.__TAPSDK_WEB_CLOCK__ = {
                  tapTime: tapTime,
                  originPerf: originPerf,
                  nativeSynced: false
                };
                if (window.__TAPSDK_WEB_CLOCK_PATCHED__) return;
                window.__TAPSDK_WEB_CLOCK_PATCHED__ = true;
                var NativeDate = Date;
                function now() {
                  var state = window.__TAPSDK_WEB_CLOCK__;
                  var p = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                  try {
                    if (window.TapSDKTime && window.TapSDKTime.now) {
                      if (!state.nativeSynced || (p - state.originPerf) > 250) {
                        var nativeNow = Number(window.TapSDKTime.now());
                        if (!isNaN(nativeNow)) {
                          state.tapTime = nativeNow;
                          state.originPerf = p;
                          state.nativeSynced = true;
                          return nativeNow;
                        }
                      }
                    }
                  } catch (e) {}
                  return state.tapTime + (p - state.originPerf);
                }
                function TapDate(a, b, c, d, e, f, g) {
                  var date;
                  if (this instanceof TapDate || this instanceof NativeDate) {
                    switch (arguments.length) {
                      case 0: date = new NativeDate(now()); break;
                      case 1: date = new NativeDate(a); break;
                      case 2: date = new NativeDate(a, b); break;
                      case 3: date = new NativeDate(a, b, c); break;
                      case 4: date = new NativeDate(a, b, c, d); break;
                      case 5: date = new NativeDate(a, b, c, d, e); break;
                      case 6: date = new NativeDate(a, b, c, d, e, f); break;
                      default: date = new NativeDate(a, b, c, d, e, f, g);
                    }
                    return date;
                  }
                  return (new NativeDate(now())).toString();
                }
                TapDate.now = now;
                TapDate.parse = NativeDate.parse;
                TapDate.UTC = NativeDate.UTC;
                TapDate.prototype = NativeDate.prototype;
                Date = TapDate;
              } catch (e) {}
            })();
        """.trimIndent()

    /**
     * Requires a main-frame request and a GET, where a null or empty method counts as GET, to an
     * allowed host.
     */
    internal fun shouldRewriteDocument(url: String?, isMainFrame: Boolean, method: String?): Boolean {
        if (!isMainFrame) return false
        if (!isGet(method)) return false
        return isInjectableDocumentUrl(url)
    }

    internal fun shouldServeClockScript(url: String?): Boolean =
        isClockScriptUrl(url) && isInjectableDocumentUrl(url)

    /**
     * Query and fragment are excluded from URI.path; a URL that cannot be parsed is not the clock
     * script.
     */
    internal fun isClockScriptUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try {
            URI(url).path == CLOCK_JS_PATH
        } catch (e: Exception) {
            false
        }
    }

    private fun isGet(method: String?): Boolean =
        method.isNullOrEmpty() || method.equals("GET", ignoreCase = true)

    /**
     * Requires the https scheme and a host that equals an allowed suffix or ends with "." plus
     * one. x.pages.beta.example matches, but xpages.beta.example does not, and a URI without a
     * host, such as mailto:, is rejected.
     */
    internal fun isInjectableDocumentUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            if (uri.scheme?.lowercase(Locale.US) != "https") return false
            val host = uri.host?.lowercase(Locale.US) ?: return false
            INJECTABLE_HOST_SUFFIXES.any { host == it || host.endsWith(".$it") }
        } catch (e: Exception) {
            false
        }
    }

    internal fun isSameDocumentUrl(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        if (a == b) return true
        return try {
            val ua = URI(a)
            val ub = URI(b)
            isSameOrigin(a, b) &&
                ua.path.orEmpty() == ub.path.orEmpty() &&
                ua.query.orEmpty() == ub.query.orEmpty()
        } catch (e: Exception) {
            false
        }
    }

    internal fun isSameOrigin(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        return try {
            val ua = URI(a)
            val ub = URI(b)
            effectiveScheme(ua) == effectiveScheme(ub) &&
                ua.host.orEmpty().lowercase(Locale.US) == ub.host.orEmpty().lowercase(Locale.US) &&
                effectivePort(ua) == effectivePort(ub)
        } catch (e: Exception) {
            false
        }
    }

    private fun effectiveScheme(uri: URI): String = uri.scheme.orEmpty().lowercase(Locale.US)

    /**
     * Schemes other than http and https get -1, so two such URIs without explicit ports compare
     * equal on port.
     */
    private fun effectivePort(uri: URI): Int =
        if (uri.port != -1) uri.port else when (effectiveScheme(uri)) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }

    /**
     * IDENTITY uses the body as received, DECODE_GZIP wraps it in GZIPInputStream, and PASSTHROUGH
     * streams an encoding that is not decoded here unchanged, with its Content-Encoding header
     * kept.
     */
    internal enum class ContentEncodingAction { IDENTITY, DECODE_GZIP, PASSTHROUGH }

    // First bytes of a stream up to the limit, whether the stream ended, and any bytes read past the limit.
    internal class BoundedRead(
        val bytes: ByteArray,
        val complete: Boolean,
        val overflow: ByteArray = ByteArray(0)
    )

    /**
     * When data is set, body holds only the bytes read ahead, and data replays them followed by
     * the rest of the connection. Otherwise body is the complete, possibly rewritten, document.
     */
    data class InjectedDocument(
        val url: String,
        val body: ByteArray,
        val charset: String,
        val mime: String = "text/html",
        val headers: Map<String, String> = emptyMap(),
        val statusCode: Int = HttpURLConnection.HTTP_OK,
        val reason: String = "OK",
        val data: InputStream? = null
    ) {
        /**
         * Decodes body with the named charset, or with ISO-8859-1 when the name is unknown; for a
         * streamed document this is only the buffered part.
         */
        val html: String get() = String(body, charsetFromName(charset) ?: StandardCharsets.ISO_8859_1)

        /**
         * Case-insensitive lookup that returns the first matching header name.
         */
        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        /**
         * When data is set, every call returns that same stream, so the body can be read only
         * once; otherwise each call opens a new stream over body.
         */
        fun openBody(): InputStream = data ?: ByteArrayInputStream(body)

        /**
         * Content-Type is added only when missing, for example "text/html; charset=UTF-8" built
         * from mime and charset.
         */
        fun toResponse(): WebResourceResponse {
            val responseHeaders = LinkedHashMap(headers)
            if (responseHeaders.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                responseHeaders["Content-Type"] = "$mime; charset=$charset"
            }
            return webResponse(mime, charset, statusCode, reason, responseHeaders, openBody())
        }
    }

    /**
     * Fetches one hop with HttpURLConnection, stores cookies, and then bounces a redirect, builds
     * an in-memory document, or streams the body. The URL filter and cookie store default to the
     * host list and CookieManager.
     */
    internal fun fetchInjectedDocument(
        url: String,
        requestHeaders: Map<String, String>?,
        isAllowedUrl: (String) -> Boolean = { isInjectableDocumentUrl(it) },
        cookies: CookieSink = AndroidCookieSink
    ): InjectedDocument? {
        // A disallowed URL returns null without opening any connection.
        if (!isAllowedUrl(url)) return null
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                // Redirects are not followed here; bounceDocument sends the WebView itself to the
                // target.
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                useCaches = false
                for ((key, value) in requestHeaders.orEmpty()) {
                    // The caller's Accept-Encoding is dropped in favour of identity, and a server
                    // that encodes anyway is handled through contentEncodingAction.
                    if (key.equals("Accept-Encoding", ignoreCase = true)) continue
                    // Cookies come from the cookie sink below.
                    if (key.equals("Cookie", ignoreCase = true)) continue
                    setRequestProperty(key, value)
                }
                // Ask for an unencoded body.
                setRequestProperty("Accept-Encoding", "identity")
                // Blank cookie strings are ignored, so no empty Cookie header is ever sent.
                cookies.getCookie(url)?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
            }
        } catch (e: Exception) {
            // A malformed URL or a failed openConnection returns null; there is no connection yet
            // to disconnect.
            return null
        }

        // Becomes true only when the streaming branch hands the connection to
        // DisconnectingInputStream; every other path disconnects in the finally block.
        var keepConnectionAlive = false
        return try {
            // Reading responseCode sends the request; a timeout or I/O error here lands in the
            // catch and yields null.
            val code = connection.responseCode
            // Saving runs before redirect handling, so cookies set on a 302 are stored before the
            // WebView follows the bounce page.
            cookies.saveFromResponse(url, connection.setCookieValues())

            if (code in REDIRECT_CODES) {
                val location = connection.getHeaderField("Location")
                return resolveRedirect(url, location)?.let { bounceDocument(url, it) }
            }

            val mime = connection.contentType
            val encoding = contentEncodingAction(connection.getHeaderField("Content-Encoding"))
            val rawStream = try {
                // Error responses prefer errorStream, which can be null; inputStream then throws
                // for the error status, and the inner catch turns that into an empty body.
                if (code >= 400) connection.errorStream ?: connection.inputStream else connection.inputStream
            } catch (e: Exception) {
                null
            }
            // A missing or unreadable stream becomes an empty body instead of a failure.
            val decoded = decodeContent(rawStream, encoding) ?: ByteArrayInputStream(ByteArray(0))
            val read = readAtMost(decoded, MAX_HTML_BYTES)
            // Content-Encoding is dropped unless the body is still encoded, so it always matches
            // the bytes that are served.
            val headers = connection.copyResponseHeaders(decoded = encoding != ContentEncodingAction.PASSTHROUGH)
            // Falls back to "OK" for 2xx codes and to "Error" for everything else when the server
            // sent no message.
            val reason = connection.responseMessage.takeIf { it.isNullOrBlank().not() }
                ?: if (code in 200..299) "OK" else "Error"

            if (read.complete && encoding != ContentEncodingAction.PASSTHROUGH) {
                // Whole body in memory and decoded: build the document, injecting where it is HTML.
                buildDocument(
                    url = url,
                    statusCode = statusCodeForWebResourceResponse(code),
                    reason = reason,
                    contentType = mime,
                    bytes = read.bytes,
                    allowInjection = true,
                    headers = headers
                )
            } else {
                // Too large or still encoded: stream the body through unchanged; the connection
                // is closed together with the stream.
                keepConnectionAlive = true
                // body keeps the read-ahead bytes for html and header access, while data replays
                // the same bytes followed by the unread rest.
                InjectedDocument(
                    url = url,
                    body = read.bytes + read.overflow,
                    // The upstream charset where one is declared; ISO-8859-1 maps every byte otherwise.
                    charset = (charsetFromContentType(mime) ?: StandardCharsets.ISO_8859_1).name(),
                    mime = mimeOf(mime),
                    headers = headers,
                    statusCode = statusCodeForWebResourceResponse(code),
                    reason = reason,
                    data = replayUnread(read, DisconnectingInputStream(decoded, connection))
                )
            }
        } catch (e: Exception) {
            null
        } finally {
            if (!keepConnectionAlive) connection.disconnect()
        }
    }

    /**
     * Injects only when injection is allowed, the status is 2xx, a charset resolves, and the MIME
     * type is HTML or the body starts like HTML. Otherwise the bytes pass through with a
     * best-guess charset.
     */
    private fun buildDocument(
        url: String,
        statusCode: Int,
        reason: String,
        contentType: String?,
        bytes: ByteArray,
        allowInjection: Boolean,
        headers: Map<String, String>
    ): InjectedDocument {
        val mime = mimeOf(contentType)
        // Passes null for the header charset because the connection exposes the charset only
        // inside Content-Type.
        val injectCharset = resolveHtmlCharset(null, contentType, bytes)
        if (allowInjection && statusCode in 200..299 && injectCharset != null &&
            (isHtmlMime(mime) || bytes.looksLikeHtml(injectCharset))
        ) {
            val patchedBytes = injectIntoHtml(String(bytes, injectCharset)).toByteArray(injectCharset)
            return InjectedDocument(url, patchedBytes, injectCharset.name(), mime, headers, statusCode, reason)
        }
        // For non-HTML bytes that are valid UTF-8 this ends at UTF-8; otherwise ISO-8859-1, which
        // maps every byte value to a character.
        val passCharset = injectCharset
            ?: charsetFromContentType(contentType)
            ?: charsetFromBom(bytes)
            ?: if (isValidUtf8(bytes)) StandardCharsets.UTF_8 else StandardCharsets.ISO_8859_1
        return InjectedDocument(url, bytes, passCharset.name(), mime, headers, statusCode, reason)
    }

    // Small HTML page standing in for a redirect; the WebView then loads the target itself.
    private fun bounceDocument(targetUrl: String, bounceUrl: String): InjectedDocument {
        // The bounce URL appears in the body, while the document's url stays the requested one;
        // status and reason keep their 200/OK defaults.
        val body = redirectBounceHtml(bounceUrl).toByteArray(StandardCharsets.UTF_8)
        return InjectedDocument(
            url = targetUrl,
            body = body,
            charset = StandardCharsets.UTF_8.name(),
            mime = "text/html",
            headers = mapOf("Content-Type" to "text/html; charset=utf-8", "Cache-Control" to "no-store")
        )
    }

    // Resolve a Location header against the current URL; only http(s) targets are accepted.
    internal fun resolveRedirect(currentUrl: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        val resolved = try {
            // Relative locations resolve against the current URL, so "//host.example/x" takes the
            // current scheme.
            URL(URL(currentUrl), location.trim()).toString()
        } catch (e: Exception) {
            return null
        }
        val scheme = resolved.substringBefore("://", "").lowercase(Locale.US)
        return if (scheme == "http" || scheme == "https") resolved else null
    }

    // Reads up to maxBytes + 1 bytes into prefix; anything past maxBytes means the stream was not complete.
    internal fun readAtMost(
        source: InputStream,
        maxBytes: Int,
        prefix: ByteArrayOutputStream = ByteArrayOutputStream()
    ): BoundedRead {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // The loop reads until the stream ends or maxBytes + 1 bytes are held, the extra byte
        // proving that the stream is longer than the limit.
        while (prefix.size() <= maxBytes) {
            // Each request is capped so the total can never exceed maxBytes + 1.
            val read = source.read(buffer, 0, minOf(buffer.size, maxBytes + 1 - prefix.size()))
            // A stream of exactly maxBytes bytes counts as complete: the next request asks for one
            // byte and gets end of stream.
            if (read < 0) return BoundedRead(prefix.toByteArray(), complete = true)
            prefix.write(buffer, 0, read)
        }
        // With maxBytes 10 and an 11-byte prefix, bytes is the first 10 and overflow is the 11th.
        val bytes = prefix.toByteArray()
        return BoundedRead(
            bytes = bytes.copyOf(maxBytes),
            complete = false,
            overflow = bytes.copyOfRange(maxBytes, bytes.size)
        )
    }

    /**
     * The consumer sees the original byte sequence: the buffered bytes, then the overflow, then
     * whatever remains in the stream.
     */
    private fun replayUnread(read: BoundedRead, remaining: InputStream): InputStream =
        SequenceInputStream(ByteArrayInputStream(read.bytes + read.overflow), remaining)

    /**
     * "text/html; charset=utf-8" gives "text/html"; a null or blank type defaults to "text/html".
     */
    private fun mimeOf(contentType: String?): String =
        contentType?.split(";")?.get(0)?.trim()?.takeIf { it.isNotBlank() } ?: "text/html"

    /**
     * Collects every Set-Cookie value, whatever the case of the header name, and drops blank
     * values.
     */
    private fun HttpURLConnection.setCookieValues(): List<String> =
        headerFields
            ?.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            ?.values
            ?.flatten()
            .orEmpty()
            .filter { it.isNotBlank() }

    internal fun contentEncodingAction(value: String?): ContentEncodingAction {
        // A null or empty header gives IDENTITY. Only the last, outermost coding decides the rest:
        // "x-gzip" gives DECODE_GZIP and "br" gives PASSTHROUGH.
        val codings = value?.split(",")?.map { it.trim().lowercase(Locale.US) }?.filter { it.isNotEmpty() }
            ?: emptyList()
        if (codings.isEmpty() || codings.all { it == "identity" }) return ContentEncodingAction.IDENTITY
        return when (codings.last()) {
            "gzip", "x-gzip" -> ContentEncodingAction.DECODE_GZIP
            else -> ContentEncodingAction.PASSTHROUGH
        }
    }

    private fun decodeContent(stream: InputStream?, action: ContentEncodingAction): InputStream? {
        stream ?: return null
        return when (action) {
            // GZIPInputStream reads the gzip header when constructed, so a malformed body throws
            // here and the fetch returns null.
            ContentEncodingAction.DECODE_GZIP -> GZIPInputStream(stream)
            ContentEncodingAction.IDENTITY, ContentEncodingAction.PASSTHROUGH -> stream
        }
    }

    // Flattens the response headers, dropping hop-by-hop, length and cookie headers and,
    // once the body is decoded, Content-Encoding.
    private fun HttpURLConnection.copyResponseHeaders(decoded: Boolean): Map<String, String> {
        // The null key that holds the status line is skipped, and repeated headers are joined with
        // ", ".
        return LinkedHashMap<String, String>().apply {
            headerFields?.forEach { (name, values) ->
                if (name == null || name.isBlank() || values.isNullOrEmpty()) return@forEach
                if (name.isSkippedResponseHeader(decoded)) return@forEach
                put(name, values.joinToString(", "))
            }
        }
    }

    /**
     * Content-Length is dropped because injection or decoding changes the body length; cookies go
     * through the CookieSink instead of the response.
     */
    private fun String.isSkippedResponseHeader(decoded: Boolean): Boolean =
        when (lowercase(Locale.US)) {
            "connection", "keep-alive", "proxy-connection", "set-cookie", "set-cookie2",
            "transfer-encoding", "content-length" -> true
            "content-encoding" -> decoded
            else -> false
        }

    private fun isHtmlMime(mime: String?): Boolean {
        val lower = mime?.lowercase(Locale.US) ?: return false
        // A substring test, so "text/html;charset=x" and "application/xhtml+xml" both count as
        // HTML.
        return lower.contains("text/html") || lower.contains("application/xhtml")
    }

    // Inserts the clock script tag after <head> (or <html>, or at the start); pages that already
    // reference it are returned unchanged.
    internal fun injectIntoHtml(html: String): String {
        // For "<html><head><title>" the scan gives headTagEnd 12, and the tag is inserted right
        // after "<head>".
        val scan = scanHtml(html)
        if (scan.alreadyInjected) return html
        val insertPos = when {
            scan.headTagEnd >= 0 -> scan.headTagEnd
            scan.htmlTagEnd >= 0 -> scan.htmlTagEnd
            else -> 0
        }
        return buildString(html.length + CLOCK_SCRIPT_TAG.length) {
            append(html, 0, insertPos)
            append(CLOCK_SCRIPT_TAG)
            append(html, insertPos, html.length)
        }
    }

    internal fun resolveHtmlCharset(headerCharsetName: String?, contentType: String?, bytes: ByteArray): Charset? {
        // Order of precedence: the explicit name, then Content-Type, then a byte-order mark, then
        // a meta tag in the first 4096 bytes.
        val headerCharset = charsetFromName(headerCharsetName)
            ?: charsetFromContentType(contentType)
            ?: charsetFromBom(bytes)
            ?: charsetFromMeta(bytes)

        headerCharset?.let { return it }

        // Without a declared charset, only valid UTF-8 that starts like HTML counts.
        if (isValidUtf8(bytes) && bytes.looksLikeHtml(StandardCharsets.UTF_8)) {
            return StandardCharsets.UTF_8
        }

        return null
    }

    private fun charsetFromName(name: String?): Charset? {
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return try {
            // Unknown or illegal names throw, and the catch turns them into null.
            Charset.forName(trimmed)
        } catch (e: Exception) {
            null
        }
    }

    private fun charsetFromContentType(contentType: String?): Charset? {
        // `text/html; charset="utf-8"` yields the part charset="utf-8", which loses its quotes
        // before the lookup.
        val part = contentType
            ?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
            ?: return null
        return charsetFromName(part.substringAfter("=").trim().removeSurrounding("\"").removeSurrounding("'"))
    }

    private fun charsetFromBom(bytes: ByteArray): Charset? =
        when {
            bytes.size >= 3 &&
                bytes[0] == 0xEF.toByte() &&
                bytes[1] == 0xBB.toByte() &&
                bytes[2] == 0xBF.toByte() -> StandardCharsets.UTF_8
            bytes.size >= 2 &&
                bytes[0] == 0xFE.toByte() &&
                bytes[1] == 0xFF.toByte() -> StandardCharsets.UTF_16BE
            bytes.size >= 2 &&
                bytes[0] == 0xFF.toByte() &&
                bytes[1] == 0xFE.toByte() -> StandardCharsets.UTF_16LE
            else -> null
        }

    private fun charsetFromMeta(bytes: ByteArray): Charset? {
        // ISO-8859-1 maps each byte to one character, so ASCII markup is found whatever the real
        // encoding is.
        val head = String(bytes, 0, minOf(bytes.size, 4096), StandardCharsets.ISO_8859_1)
        val match = META_CHARSET.find(head) ?: return null
        val name = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return charsetFromName(name)
    }

    private fun isValidUtf8(bytes: ByteArray): Boolean =
        try {
            // REPORT makes the decoder throw on the first bad sequence instead of substituting, so
            // any exception means invalid input.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
            true
        } catch (e: Exception) {
            false
        }

    private fun ByteArray.looksLikeHtml(charset: Charset): Boolean {
        // Only the first 256 bytes are decoded, with leading whitespace trimmed; a page that
        // starts with a comment or a bare <meta> does not count as HTML.
        val start = String(this, 0, minOf(size, 256), charset).trim().lowercase(Locale.US)
        return start.startsWith("<!doctype html") ||
            start.startsWith("<html") ||
            start.startsWith("<head")
    }

    /**
     * Positions are the index just after the tag's '>', or -1 when the tag was not found.
     */
    private data class HtmlScan(val headTagEnd: Int, val htmlTagEnd: Int, val alreadyInjected: Boolean)

    // Finds the end of the first <head> and <html> open tags and whether the clock script is already
    // referenced. Walks tag by tag so markup inside comments, CDATA and raw-text elements is skipped.
    private fun scanHtml(html: String): HtmlScan {
        val len = html.length
        var i = 0
        var headTagEnd = -1
        var htmlTagEnd = -1
        var hasClockScript = false
        /**
         * Each branch moves i forward by at least one, so the loop ends; an unterminated construct
         * jumps to the end of the input.
         */
        while (i < len) {
            if (html[i] != '<') {
                i += 1
                continue
            }
            val next = i + 1
            when {
                html.startsWith("<!--", i) -> {
                    val end = html.indexOf("-->", i + 4)
                    i = if (end < 0) len else end + 3
                }
                html.startsWith("<![CDATA[", i, ignoreCase = true) -> {
                    val end = html.indexOf("]]>", i + 9)
                    i = if (end < 0) len else end + 3
                }
                html.startsWith("<!", i) || html.startsWith("<?", i) -> {
                    val end = findTagClose(html, i + 2)
                    i = if (end < 0) len else end + 1
                }
                else -> {
                    // Closing tags are parsed only to step past them and never record a position.
                    val isClosing = next < len && html[next] == '/'
                    val nameStart = if (isClosing) i + 2 else next
                    val nameEnd = skipTagName(html, nameStart)
                    if (nameEnd > nameStart) {
                        val tag = html.substring(nameStart, nameEnd).lowercase(Locale.US)
                        val close = findTagClose(html, nameEnd)
                        // An opening tag without its closing '>' ends the scan with whatever has
                        // been found so far.
                        if (close < 0) break
                        i = close + 1
                        if (!isClosing) {
                            // Checks the character just before '>', so <script src="x"/> is
                            // treated as having no body to skip.
                            val selfClosing = close > 0 && html[close - 1] == '/'
                            when (tag) {
                                "head" -> if (headTagEnd < 0) headTagEnd = i
                                "html" -> if (htmlTagEnd < 0) htmlTagEnd = i
                                "script" -> {
                                    // The src check runs before the body is skipped, because only
                                    // the attribute text is examined.
                                    if (scriptSrcIsClock(html, nameEnd, close)) hasClockScript = true
                                    if (!selfClosing) i = skipRawTextEnd(html, i, "script")
                                }
                                "style", "textarea", "title", "noscript" -> {
                                    if (!selfClosing) i = skipRawTextEnd(html, i, tag)
                                }
                            }
                        }
                    } else {
                        // A `<` without a tag name is literal text.
                        i = next
                    }
                }
            }
        }
        return HtmlScan(headTagEnd, htmlTagEnd, hasClockScript)
    }

    /**
     * Looks only at the attribute text between the tag name and the closing '>'.
     */
    private fun scriptSrcIsClock(html: String, attrStart: Int, attrEnd: Int): Boolean {
        if (attrStart >= attrEnd) return false
        val attrs = html.substring(attrStart, attrEnd)
        val match = SRC_ATTR.find(attrs) ?: return false
        // Takes whichever quoting form matched: double-quoted, then single-quoted, then unquoted.
        val src = match.groupValues[1].ifEmpty {
            match.groupValues[2].ifEmpty { match.groupValues[3] }
        }
        return clockSrcPath(src) == CLOCK_JS_PATH
    }

    private fun clockSrcPath(src: String): String? {
        val raw = src.trim()
        if (raw.isEmpty()) return null
        return try {
            // A relative src such as "__tapsdk_web_clock__.js" is parsed against a placeholder
            // base and gives "/__tapsdk_web_clock__.js", which matches.
            // "//host/__tapsdk_web_clock__.js" starts with "/" and is parsed as a network-path
            // reference.
            val uri = if (raw.startsWith("http://") || raw.startsWith("https://") || raw.startsWith("/")) {
                URI(raw)
            } else {
                URI("https://local.invalid/$raw")
            }
            uri.path
        } catch (e: Exception) {
            // When URI parsing fails, the path is approximated by cutting at the first '?' or '#'.
            raw.substringBefore('?').substringBefore('#')
        }
    }

    // Index of the quote-aware `>` closing a tag starting at `from`.
    private fun findTagClose(html: String, from: Int): Int {
        // Quote state is tracked so that a '>' inside an attribute value, as in title="a>b", does
        // not close the tag; an unbalanced quote returns -1.
        var quote: Char? = null
        var j = from
        while (j < html.length) {
            val c = html[j]
            if (quote != null) {
                if (c == quote) quote = null
            } else when (c) {
                '"', '\'' -> quote = c
                '>' -> return j
            }
            j += 1
        }
        return -1
    }

    private fun skipTagName(html: String, from: Int): Int {
        // Returns from unchanged when the first character cannot start a name, as in "< b" or
        // "<3", which the caller then treats as text.
        var j = from
        while (j < html.length) {
            val c = html[j]
            if (c.isLetterOrDigit() || c == '-' || c == ':') j += 1 else break
        }
        return j
    }

    // Jump past a raw-text element's body (`script`/`style`/...) to its matching close tag.
    private fun skipRawTextEnd(html: String, contentStart: Int, tag: String): Int {
        // Matched case-insensitively, and accepted only when followed by '>', whitespace or the
        // end of input, so "</scripts" is skipped over.
        val close = "</$tag"
        var j = contentStart
        while (j < html.length) {
            val k = html.indexOf(close, j, ignoreCase = true)
            // An element that is never closed swallows the rest of the document.
            if (k < 0) return html.length
            val after = k + close.length
            if (after >= html.length || html[after] == '>' || html[after].isWhitespace()) {
                val end = findTagClose(html, after)
                return if (end < 0) html.length else end + 1
            }
            j = after
        }
        return html.length
    }

    // Page that sends the WebView on to the target through a meta refresh and a script.
    internal fun redirectBounceHtml(target: String): String {
        // The target appears twice, escaped once for the attribute and once as a script string, so
        // either the meta refresh or the script can perform the navigation.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta http-equiv=\"refresh\" content=\"0;url=${htmlAttribute(target)}\">" +
            "<script>location.replace(${jsStringLiteral(target)});</script></head><body></body></html>"
    }

    private fun jsStringLiteral(value: String): String = buildString {
        append('"')
        for (c in value) {
            when (c) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\'' -> append("\\'")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\u2028' -> append("\\u2028")
                '\u2029' -> append("\\u2029")
                // Prevent attacker-controlled `</script>`, HTML-comment, or ampersand sequences
                // from changing this script literal's parsing context inside the bounce document.
                '<' -> append("\\u003c")
                '>' -> append("\\u003e")
                '&' -> append("\\u0026")
                else -> if (c.code < 0x20) {
                    append("\\u")
                    append(c.code.toString(16).padStart(4, '0'))
                } else {
                    append(c)
                }
            }
        }
        append('"')
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped a second time.
     */
    private fun htmlAttribute(value: String): String = value
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    /**
     * Ties the connection's lifetime to the streamed body, since fetchInjectedDocument skips its
     * own disconnect on that path.
     */
    private class DisconnectingInputStream(
        input: InputStream,
        private val connection: HttpURLConnection
    ) : FilterInputStream(input) {
        override fun close() {
            try {
                super.close()
            } finally {
                // Runs in finally, so the connection is released even when closing the stream
                // throws.
                connection.disconnect()
            }
        }
    }

    internal fun statusCodeForWebResourceResponse(statusCode: Int): Int =
        statusCode.coerceIn(100, 599).let { if (it in 300..399) HttpURLConnection.HTTP_OK else it }

    /**
     * Only the stream is replaced; a null header map becomes empty.
     */
    private fun WebResourceResponse.copyResponse(newData: InputStream): WebResourceResponse =
        webResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders.orEmpty(), newData)

    private fun webResponse(
        mime: String?,
        encoding: String?,
        statusCode: Int,
        reason: String?,
        headers: Map<String, String>,
        stream: InputStream?
    ): WebResourceResponse = WebResourceResponse(
        mime.takeUnless { it.isNullOrBlank() } ?: "text/html",
        encoding,
        stream
    ).apply {
        // Every response status passes through the same normalization, so no 3xx or out-of-range
        // code reaches WebResourceResponse, and a blank reason becomes "OK".
        setStatusCodeAndReasonPhrase(
            statusCodeForWebResourceResponse(statusCode),
            reason.takeUnless { it.isNullOrBlank() } ?: "OK"
        )
        // Replaces the whole header map with the one given.
        responseHeaders = headers
    }
}
