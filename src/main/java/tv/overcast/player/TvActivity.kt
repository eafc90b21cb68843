package tv.overcast.player

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import org.json.JSONObject

class TvActivity : ComponentActivity(), PageVideo.Host {
    private lateinit var web: WebView
    private lateinit var video: PageVideo
    val ticker = Ticker()
    private var shim = ""
    private lateinit var assets: WebAssets
    private var ota: File? = null    // OTA directory for this launch; set before makeAssets()
    lateinit var prefs: Prefs
        private set
    var pendingLogin: String? = null  // login (or error) JSON handed to the page after a server switch
    var layoutHeight = 1080; private set   // virtual-viewport HEIGHT (720 if no 1080 panel / forced)
    private var warmed = false

    private val aspect: Float
        get() {
            val metrics = resources.displayMetrics
            // coerceAtLeast(1) keeps a zero height from dividing by zero.
            return metrics.widthPixels.toFloat() / metrics.heightPixels.coerceAtLeast(1)
        }

    val layoutWidth: Int                       // virtual-viewport WIDTH: 1920 at the 1080 height, 1280 at 720; panels wider than 16:9 get a proportionally wider viewport
        get() {
            val wide = if (layoutHeight == 1080) 1920 else 1280
            // 1.7877778 is 16/9 plus 0.01, so only panels clearly wider than 16:9 widen the
            // viewport. For example, 2560x1080 gives an aspect of 2.370 and a width of round(1080
            // * 2.370) = 2560, while 1920x1080 keeps 1920.
            return if (aspect > 1.7877778f) Math.round(layoutHeight * aspect) else wide
        }
    val pageHeight: Int                        // page height; taller than layoutHeight on panels narrower than 16:9
        get() = if (aspect < 1.7677778f) Math.round(layoutWidth / aspect) else layoutHeight

    /** Whether the server may be changed: any Global build, or one carrying a mnemonic. */
    private fun movable() = AppConfig.global || AppConfig.mnemonic.isNotEmpty()

    /** The server origin the page is served against: Global uses the stored server; movable builds fall back
     *  to the built-in one when none is stored; all others always use the built-in one. */
    private fun serverNow(): String = if (AppConfig.global) prefs.server
        else if (movable()) prefs.server.ifEmpty { AppConfig.server }
        else AppConfig.server

    /** Adopt [origin] (a bare http(s) origin without a path) as the server and reload the page there;
     *  [login] is kept for the new page in pendingLogin. */
    fun useServer(origin: String, login: String) {
        if (!movable()) return
        val uri = Uri.parse(origin)
        // Any path rejects the origin, including a lone trailing "/".
        if ((uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrEmpty() || !uri.path.isNullOrEmpty()) return
        prefs.server = origin
        // pendingLogin is set before the load so the new page finds it.
        synchronized(this) { pendingLogin = login }; video.stop(); web.loadUrl(WebAssets.home(serverNow()))
    }

    /** Clear the stored server, with an optional error passed on to the page. */
    fun forgetServer(error: String = "") {
        if (!movable()) return
        // An empty error clears any login still pending from an earlier switch.
        synchronized(this) { pendingLogin = if (error.isEmpty()) null else JSONObject().put("error", error).toString() }
        prefs.server = ""; video.stop(); web.loadUrl(WebAssets.home(serverNow()))
    }

    fun redeemed(status: Int, body: String) {
        web.evaluateJavascript("window.__ocRedeemed && window.__ocRedeemed(${Redeem.arg(status, body)})", null)
    }

    /** Android keycode → (key code, tag) handed to the page's window.__stbKey. */
    private val remote = mapOf(
        KeyEvent.KEYCODE_BACK to (8 to ""), KeyEvent.KEYCODE_ESCAPE to (8 to ""),
        KeyEvent.KEYCODE_MENU to (122 to "c"), KeyEvent.KEYCODE_INFO to (89 to "a"), KeyEvent.KEYCODE_GUIDE to (119 to "c"),
        KeyEvent.KEYCODE_TV to (121 to "c"), KeyEvent.KEYCODE_CHANNEL_UP to (9 to ""),
        KeyEvent.KEYCODE_CHANNEL_DOWN to (9 to "s"),
        KeyEvent.KEYCODE_PAGE_UP to (33 to ""), KeyEvent.KEYCODE_PAGE_DOWN to (34 to ""),
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to (82 to "a"), KeyEvent.KEYCODE_MEDIA_PLAY to (82 to "a"), KeyEvent.KEYCODE_MEDIA_PAUSE to (82 to "a"),
        KeyEvent.KEYCODE_MEDIA_STOP to (83 to "a"),
        KeyEvent.KEYCODE_MEDIA_REWIND to (66 to "a"), KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to (70 to "a"), KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK to (71 to "a"),
        KeyEvent.KEYCODE_PROG_RED to (112 to "c"), KeyEvent.KEYCODE_PROG_GREEN to (113 to "c"), KeyEvent.KEYCODE_PROG_YELLOW to (114 to "c"), KeyEvent.KEYCODE_PROG_BLUE to (115 to "c"),
        KeyEvent.KEYCODE_WINDOW to (116 to "c"),
        KeyEvent.KEYCODE_TV_ZOOM_MODE to (117 to "c"),
        KeyEvent.KEYCODE_SETTINGS to (120 to "c"),
    )
    // OK is swallowed in dispatch and delivered ourselves, timed off the key event's own downTime:
    //  - released before OK_HOLD_MS → a synthetic DOWN followed by the real UP, sent to the WebView;
    //  - held past OK_HOLD_MS → the MENU key goes to the page instead, and the release is dropped.
    private var okDown = false
    private var okHeld = false        // synthesized MENU for the current press

    /** Press/hold handling for OK; ENTER and NUMPAD_ENTER count as OK. */
    private fun okKey(e: KeyEvent): Boolean {
        when (e.action) {
            KeyEvent.ACTION_DOWN -> {
                // A repeat past OK_HOLD_MS fires MENU once per press, because okHeld blocks later
                // repeats.
                if (e.repeatCount == 0) { okDown = true; okHeld = false }
                else if (okDown && !okHeld && e.eventTime - e.downTime >= OK_HOLD_MS) { okHeld = true; menuKey() }
            }
            KeyEvent.ACTION_UP -> {
                if (okDown && !okHeld) {
                    // The real DOWN was swallowed, so a DOWN with repeat 0 is rebuilt from the
                    // press's own times to give the WebView a complete press.
                    web.dispatchKeyEvent(KeyEvent(e.downTime, e.eventTime, KeyEvent.ACTION_DOWN, e.keyCode, 0, e.metaState))
                    web.dispatchKeyEvent(e)
                }
                // Both flags reset on every UP. An UP with no tracked DOWN, such as from a press
                // begun before this window had focus, reaches nobody.
                okDown = false; okHeld = false
            }
        }
        // OK is always consumed, even for actions other than DOWN and UP.
        return true
    }

    /**
     * Hold-for-menu reuses the MENU entry, so the page sees it exactly as the MENU key.
     */
    private fun menuKey() { val (t, c) = remote.getValue(KeyEvent.KEYCODE_MENU); web.evaluateJavascript("window.__stbKey && window.__stbKey($t, '$c')", null) }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) return okKey(event)
        // Unmapped keys, such as the D-pad arrows, take the default route to the focused WebView.
        val m = remote[event.keyCode] ?: return super.dispatchKeyEvent(event)
        // Mapped keys send only on DOWN; UP and repeats are still consumed. BACK is mapped, so it
        // never reaches the default handling that would finish the activity.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
            web.evaluateJavascript("window.__stbKey && window.__stbKey(${m.first}, '${m.second}')", null)
        return true
    }

    /** Serves the bundled/OTA page: the viewport meta is rewritten to layoutWidth and the STB shim is
     *  injected at the top of <head>. */
    private fun makeAssets() = WebAssets(applicationContext.assets, "tv", ota, ::serverNow) { html ->
        Regex("<meta name=\"viewport\"[^>]*>")
            .replace(html, "<meta name=\"viewport\" content=\"width=$layoutWidth, user-scalable=no\">")
            .replaceFirst("<head>", "<head>\n<script>\n$shim\n</script>")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.load(this)   // before anything that builds the page/Prefs
        ota = Ota.dir(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        prefs = Prefs(this)
        // layoutWidth, which the viewport rewrite reads, depends on this, so it runs before any
        // page is served.
        layoutHeight = chooseLayout()

        val root = FrameLayout(this).apply { setBackgroundColor(PAGE_BG) }
        val videoLayer = FrameLayout(this).apply { setBackgroundColor(Color.TRANSPARENT) }
        root.addView(videoLayer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        web = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = true; isFocusableInTouchMode = true
        }
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        video = PageVideo(this, videoLayer, prefs, "OvercastTV/${BuildConfig.VERSION_NAME} (Linux; Android ${Build.VERSION.RELEASE})", this)
        // The shim must be read before the first page is served, because the rewrite in makeAssets
        // reads it then.
        shim = applicationContext.assets.open("stb/android-stb.js").bufferedReader().use { it.readText() }
        assets = makeAssets()

        web.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true; databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            useWideViewPort = true; loadWithOverviewMode = true
            textZoom = 100; setSupportZoom(false)
            userAgentString = "$userAgentString OvercastTV/${BuildConfig.VERSION_NAME}"
        }
        web.addJavascriptInterface(StbBridge(this, video), "_stb")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.serve(request.url.toString()) ?: HopFetch.thumb(request, serverNow())
            // Returning true cancels navigation, so the WebView never leaves URLs that
            // WebAssets.isLocal accepts.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = !WebAssets.isLocal(request.url.toString())
            // Renderer died: rebuild the activity instead of crashing.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w(TAG, "WebView renderer gone (crash=${detail.didCrash()}); restarting")
                // Returning true marks the renderer loss as handled; returning false would let
                // WebView end the app process.
                recreate(); return true
            }
            override fun onPageFinished(view: WebView, url: String) {
                fitScale()
                // Warm-up runs once per activity instance, so a recreate() after a renderer loss
                // warms again.
                if (!warmed) { warmed = true; root.postDelayed({ video.warm() }, WARM_AFTER_MS) }
            }
        }
        web.webChromeClient = object : WebChromeClient() {}
        // Resize: refit the initial scale to the new size.
        web.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) fitScale()
        }
        Ota.start(this, root, PAGE_BG) { update ->
            if (update != ota) { ota = update; assets = makeAssets() }
            // The first load waits for this callback so the page comes from the bundle Ota settled
            // on.
            web.loadUrl(WebAssets.home(serverNow()))   // once Ota has settled which bundle to serve
            // Content updates arriving mid-session are announced to the page via the 'oc-update' event.
            Ota.watch(this) { web.evaluateJavascript("window.dispatchEvent(new Event('oc-update'))", null) }
        }
        web.requestFocus()   // keep keys on the page
    }

    // ---- display ----
    /** Pick the virtual-viewport HEIGHT (1080 or 720) once per launch from the panel's smallest physical side;
     *  a stored 720 pick forces 720. The WIDTH follows from the screen ratio (layoutWidth). */
    private fun chooseLayout(): Int {
        var n = Math.min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        @Suppress("DEPRECATION")
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getDisplay()?.mode else windowManager.defaultDisplay?.mode
        // The display mode's physical size wins over displayMetrics, which can report a scaled UI
        // size. For example, metrics of 1280x720 on a 3840x2160 mode give n = 2160 and so 1080.
        if (mode != null) n = Math.min(mode.physicalWidth, mode.physicalHeight)
        val best = if (n >= 1000) 1080 else 720
        val forced = getSharedPreferences("overcast", MODE_PRIVATE).getInt("graphicres", 0) // 0=auto
        // Only a stored 720 has effect; a stored 1080 behaves like auto, so a panel whose smaller
        // side is under 1000 still gets 720.
        return when (forced) { 720 -> 720; else -> best }
    }

    /** Scale the page so the layoutWidth-wide viewport fills the WebView: initial-scale = width*100/layoutWidth. */
    private fun fitScale() {
        val w = web.width; if (w <= 0) return
        // For example, a 1920-wide WebView with layoutWidth 1280 gives a scale of 150. The floor
        // of 1 matters because 0 means the default scale.
        web.setInitialScale((w * 100f / layoutWidth).toInt().coerceAtLeast(1))
    }

    /** Persist the graphic-resolution pick (1080 or 720) read back by chooseLayout. */
    fun setGraphicRes(r1080: Boolean) {
        getSharedPreferences("overcast", MODE_PRIVATE).edit()
            .putInt("graphicres", if (r1080) 1080 else 720).apply()
    }

    /** Reload the page under a newly picked graphic resolution, stopping video first. */
    fun restartPage() {
        video.stop()
        // Assets read layoutWidth at serve time, so the new height applies to the reload without
        // rebuilding them.
        layoutHeight = chooseLayout()
        // This clears the in-memory cache only, keeping disk files, so the reloaded page picks up
        // the new viewport width.
        web.clearCache(false)
        web.loadUrl(WebAssets.home(serverNow()))
    }

    /** Forward a player event code to the page. */
    override fun stbEvent(code: Int) {
        web.evaluateJavascript("window.__stbEvent && window.__stbEvent($code)", null)
    }

    override fun keepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun showKeyboard() {
        web.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(web, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(web.windowToken, 0) }

    override fun onResume() { super.onResume(); web.onResume(); Ota.poke() }

    /** Adopt a pending OTA bundle now and reload the page; no-op when none is pending. */
    fun applyUpdate() { Ota.apply(this)?.also { ota = it; assets = makeAssets(); web.loadUrl(WebAssets.home(serverNow())) } }
    override fun onPause() { web.onPause(); super.onPause() }
    override fun onStop() { video.pause(); super.onStop() }
    /**
     * unwatch runs first so no update callback reaches the WebView after it is destroyed.
     */
    override fun onDestroy() { Ota.unwatch(); ticker.release(); video.release(); web.destroy(); super.onDestroy() }

    companion object {
        private const val OK_HOLD_MS = 500L
        private const val TAG = "OvercastTV"
        private const val WARM_AFTER_MS = 1500L
        val PAGE_BG = Color.rgb(0x0b, 0x12, 0x22)
    }
}
