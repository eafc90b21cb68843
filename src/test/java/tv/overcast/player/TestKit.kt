package tv.overcast.player

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** What the tests share: the page's side of the WebView, a clock that runs, and a local HTTP server. */
object TestKit {
    /** Every script the app sent to the page, in order (see RecordingWebView). */
    val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Every key the WebView was handed, as "code action". */
    val keys: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Every URL a WebView was told to load, in order. */
    val loads: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun web(act: Activity): WebView = find(act.window.decorView) as WebView

    private fun find(v: View): View? = if (v is WebView) v else (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
    }

    /** Runs the main looper task by task until [done] or [ms] of real time pass; the app's clock runs too. */
    fun pump(ms: Long = 10000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            if (!looper.isIdle) looper.runOneTask() else { looper.idleFor(Duration.ofMillis(20)); Thread.sleep(5) }
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
        }
    }

    fun sent(part: String): Boolean = synchronized(scripts) { scripts.any { part in it } }

    /** A GET the WebView makes, as its client sees it. */
    fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    fun body(act: Activity, url: String): Pair<Int, String>? =
        shadowOf(web(act)).webViewClient.shouldInterceptRequest(web(act), request(url))
            ?.let { it.statusCode to it.data.readBytes().decodeToString() }

    /** [secs] seconds of a quiet 8 kHz mono tone, as a WAV file. */
    fun wav(secs: Int): ByteArray {
        val n = 8000 * secs * 2
        val b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n)
        repeat(n / 2) { b.putShort((Math.sin(it / 8.0) * 3000).toInt().toShort()) }
        return b.array()
    }

    /** A live HLS media playlist of [n] four-second segments named seg0.aac…, and one such segment:
     *  ADTS frames (AAC LC, 44.1 kHz stereo) whose payload no decoder is asked to read here. */
    fun hls(n: Int) = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" +
        (0 until n).joinToString("") { "#EXTINF:4.0,\nseg$it.aac\n" }

    val segment: ByteArray = java.io.ByteArrayOutputStream().apply {
        val len = 7 + 9
        repeat(173) {
            write(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x80 or (len shr 11)).toByte(), (len shr 3).toByte(),
                ((len and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()))
            write(byteArrayOf(0x21, 0x00, 0x49, 0x90.toByte(), 0x02, 0x19, 0x00, 0x23, 0x80.toByte()))
        }
    }.toByteArray()

    /** Puts the app's process-wide state back as a new process has it. */
    fun reset() {
        listOf("server" to "", "global" to false, "redeem" to "https://portal.example/redeem", "mnemonic" to "",
            "name" to "", "code" to "", "ota" to "", "liveFormat" to "", "loaded" to false).forEach { (k, v) -> set(AppConfig, k, v) }
        set(Ota, "picked", false)
        set(Ota, "pickedDir", null)
        set(Ota, "lastTick", 0L)
        Ota.unwatch()
        Prefs.serverP2P = false
        scripts.clear()
        loads.clear()
        keys.clear()
    }

    /** Sets a private field of [target], or of an object's singleton. */
    fun set(target: Any, name: String, value: Any?) {
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }

    /** Reads a private field of [target]. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(target: Any, name: String): T =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T

    /** The bridge the page of [act] talks to, as the page's JavaScript name gives it. */
    fun <T> bridge(act: Activity, name: String): T = shadowOf(web(act)).getJavascriptInterface(name) as T

    /** A local HTTP server; each request is logged as "METHOD /path". */
    class Server : AutoCloseable {
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val log: MutableList<String> = CopyOnWriteArrayList()
        val origin get() = "http://127.0.0.1:${http.address.port}"

        init {
            // Handlers may hold a request open, so each gets its own thread.
            http.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            http.start()
        }

        fun on(path: String, fn: (HttpExchange) -> Unit) = apply {
            http.createContext(path) { x -> log.add("${x.requestMethod} ${x.requestURI}"); x.use(fn) }
        }

        override fun close() = http.stop(0)
    }
}

/** Answers a request of the test's server. */
fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0), type: String = "text/plain", vararg headers: Pair<String, String>) {
    responseHeaders.add("Content-Type", type)
    headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

/** Answers with [body] (from the asked Range on) a little at a time, as a live stream comes: ExoPlayer
 *  under Robolectric plays as fast as it can read. */
fun HttpExchange.trickle(body: ByteArray, type: String) {
    val from = requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
    responseHeaders.add("Content-Type", type)
    if (from > 0) responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
    sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
    try {
        for (at in from until body.size step 8000) {
            responseBody.write(body, at, minOf(8000, body.size - at)); responseBody.flush(); Thread.sleep(100)
        }
    } catch (_: java.io.IOException) {}
}

/** Robolectric's WebView, which also keeps every script and URL the app hands it. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        TestKit.scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean = TestKit.keys.add("${event.keyCode} ${event.action}")

    @Implementation
    override fun loadUrl(url: String) {
        TestKit.loads.add(url)
        super.loadUrl(url)
    }
}
