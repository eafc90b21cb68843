package tv.overcast.player

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat

import java.io.File

import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private lateinit var prefs: Prefs
    private lateinit var web: WebView
    private lateinit var webHolder: FrameLayout
    lateinit var player: PlayerController
        private set
    lateinit var video: PageVideo
        private set
    private var ota: File? = null
    @Volatile private lateinit var assets: WebAssets
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    @Volatile private var laidOut = 0
    private var pendingLogin: String? = null

    val isTv = BuildConfig.TV

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load the branded config before anything reads it. AppConfig is a
        // singleton that outlives this Activity and reads the file only once.
        AppConfig.load(this)
        // Read before makeAssets below, which uses ota as its snapshot directory.
        ota = Ota.dir(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideBars()

        prefs = Prefs(this)
        assets = makeAssets()

        val root = FrameLayout(this).apply { setBackgroundColor(getColor(R.color.bg)) }

        // Native video surface host, beneath the web content.
        val videoHost = FrameLayout(this)
        // Add order sets the z-order: video at the bottom, web content above it, player overlay on
        // top.
        root.addView(videoHost, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Web content host, hidden (see pageShown) while native video is
        // full-screen.
        webHolder = FrameLayout(this)
        web = WebView(this).apply {
            // Transparent, so native video under the web host shows through wherever the page
            // draws nothing.
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = true
            isFocusableInTouchMode = true
        }
        webHolder.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(webHolder, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Native player overlay.
        val overlay = layoutInflater.inflate(R.layout.player_overlay, root, false) as FrameLayout
        root.addView(overlay)
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root, ::applyInsets)

        val userAgent = "Overcast/${BuildConfig.VERSION_NAME} (Linux; Android ${Build.VERSION.RELEASE})"
        video = PageVideo(this, videoHost, prefs, userAgent, object : PageVideo.Host {
            // Code 1 maps to "ended" and 4 to "playing". Every other code reaches the page as
            // "error".
            override fun stbEvent(code: Int) = videoEvent(JSONObject().put("ev", when (code) {
                1 -> "ended"
                4 -> "playing"
                else -> "error"
            }))
            override fun buffering(on: Boolean) = videoEvent(JSONObject().put("ev", "buffering").put("on", on))
            override fun keepScreenOn(on: Boolean) {
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }, false)
        player = PlayerController(this, overlay, prefs, userAgent, video) { emitToWeb(it) }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets the page start playback without a touch gesture, which a remote cannot give.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
            textZoom = 100
            setSupportZoom(false)
            // The suffix lets the page tell which app and build it runs in.
            userAgentString = "$userAgentString OvercastApp/${BuildConfig.VERSION_NAME} OvercastTV"
        }
        // Set the initial scale now, then again whenever the WebView's
        // width changes.
        fitPage(screenPx().first)
        // Only width changes refit, so height-only layout changes leave the scale alone.
        web.addOnLayoutChangeListener { _, l, _, r, _, ol, _, orr, _ ->
            if (r - l != orr - ol) fitPage(r - l)
        }
        web.addJavascriptInterface(NativeBridge(this, prefs), "OvercastNative")
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // A page navigation must not strand native playback.
                if (!player.isOpen) video.stop()
            }
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.serve(request.url.toString())
                    // Not a bundled asset: let HopFetch handle thumbnails.
                    ?: HopFetch.thumb(request, serverNow())
            // Local pages load in place; anything else opens in another app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (WebAssets.isLocal(url)) return false
                try {
                    // If no app can handle the URL, the exception is dropped. The request still
                    // returns true, so the WebView never navigates away.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {}
                return true
            }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w(TAG, "WebView renderer gone (crash=${detail.didCrash()}); restarting")
                // Returning true keeps the app process alive. This WebView can't be used again, so
                // the Activity is rebuilt with a new one.
                recreate()
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Returning true stops WebView from also logging the message itself.
            override fun onConsoleMessage(m: ConsoleMessage) = true.also {
                Log.d(TAG, "web: ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
            }
            override fun onShowCustomView(v: View, cb: WebChromeClient.CustomViewCallback) {
                // A second custom view while one is shown is dismissed at once, and the first
                // stays.
                if (customView != null) { cb.onCustomViewHidden(); return }
                customView = v; customCallback = cb
                v.setBackgroundColor(Color.BLACK)
                v.keepScreenOn = true
                root.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    hide(WindowInsetsCompat.Type.systemBars())
                }
            }
            override fun onHideCustomView() {
                val v = customView ?: return
                root.removeView(v); customView = null
                customCallback?.onCustomViewHidden(); customCallback = null
            }
        }

        // System back: the player first, then web fullscreen, then the
        // page's own history; otherwise the task moves to the background.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })

        // A restored history leaves web.url set, which skips Ota.start and the initial home load
        // below.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        if (web.url == null) Ota.start(this, root, getColor(R.color.bg)) {
            // Switch to the snapshot Ota settled on, then load home and
            // watch for later updates.
            if (it != ota) {
                // ota must be updated before makeAssets, which reads it as snapshotDir. assets is
                // @Volatile because shouldInterceptRequest reads it off the main thread.
                ota = it
                assets = makeAssets()
            }
            web.loadUrl(WebAssets.home(serverNow()))
            Ota.watch(this) {
                // Tell the open page that an update is available.
                web.evaluateJavascript("window.dispatchEvent(new Event('oc-update'))", null)
            }
        }
        web.requestFocus()
        checkWebView()
    }

    private fun onBack() {
        if (player.onBack()) return
        if (customView != null) {
            // This goes through the client so the view removal and the callback stay in one place.
            web.webChromeClient?.onHideCustomView()
            return
        }
        // Ask the page first; anything but "true" means it had nothing to
        // go back to.
        web.evaluateJavascript("window.__ocBack ? window.__ocBack() : false") { consumed ->
            if (consumed != "true") moveTaskToBack(true)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // GUIDE closes the player and fires a 'Guide' keydown at the page,
        // synthesized onto document.activeElement so React's delegation
        // sees it.
        if (event.keyCode == KeyEvent.KEYCODE_GUIDE) {
            // The action fires only on the first key-down. Repeats and key-ups are still consumed
            // below so the system never acts on GUIDE.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                if (player.isOpen) player.close()
                web.evaluateJavascript(
                    "(function(){var a=document.activeElement||document.body;" +
                    "a.dispatchEvent(new KeyboardEvent('keydown',{key:'Guide',bubbles:true,cancelable:true}))})()", null)
            }
            return true
        }
        // An open player sees keys before MENU and the system do.
        if (player.isOpen && player.dispatchKey(event)) return true
        // MENU opens the page's context menu, as a right-click would.
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                web.evaluateJavascript("(function(){var a=document.activeElement||document.body;a.dispatchEvent(new MouseEvent('contextmenu',{bubbles:true,cancelable:true}))})()", null)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun serverNow(): String {
        return when {
            // With global, the stored server is used even when it is empty. In the next branch
            // movable() can only be true through mnemonic.
            AppConfig.global -> prefs.server
            movable() -> prefs.server.ifEmpty { AppConfig.server }
            else -> AppConfig.server
        }
    }

    private fun movable(): Boolean = AppConfig.global || AppConfig.mnemonic.isNotEmpty()

    /**
     * This is single-use: the first call returns the pending value, and later calls return ""
     * until it is set again. It locks the same monitor as the synchronized blocks in useServer and
     * forgetServer.
     */
    @Synchronized
    fun takeLogin(): String = (pendingLogin ?: "").also { pendingLogin = null }

    fun useServer(origin: String, login: String) {
        if (!movable()) return
        Uri.parse(origin).let {
            if ((it.scheme != "http" && it.scheme != "https") || it.host.isNullOrEmpty() || (it.path?.isNotEmpty() == true)) return
        }
        // The server is stored and the login slot is filled before loadUrl, so the reloaded home
        // sees the new origin and can take the login.
        prefs.server = origin
        synchronized(this) { pendingLogin = login }
        player.close()
        web.loadUrl(WebAssets.home(serverNow()))
    }

    // Leave the current server: persist the clear, then reload home
    // carrying the given error ("" = none) through the single-use login
    // slot.
    fun forgetServer(error: String) {
        if (!movable()) return
        synchronized(this) {
            // An empty error leaves the slot empty, so takeLogin then returns "".
            pendingLogin = if (error.isEmpty()) null else JSONObject().put("error", error).toString()
        }
        // After clearing, serverNow falls back to AppConfig.server unless AppConfig.global is set,
        // in which case it returns "".
        prefs.server = ""
        player.close()
        web.loadUrl(WebAssets.home(serverNow()))
    }

    // Hands a redeem response to the page's __ocRedeemed hook.
    fun redeemed(status: Int, body: String) {
        web.evaluateJavascript("window.__ocRedeemed && window.__ocRedeemed(${Redeem.arg(status, body)})", null)
    }

    // The display's real size as (long side, short side).
    @SuppressLint("NewApi", "UseKtx")
    private fun screenPx(): Pair<Int, Int> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.maximumWindowMetrics.bounds.let { it.width() to it.height() }
    } else {
        DisplayMetrics().also {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(it)
        }.let { it.widthPixels to it.heightPixels }
    }.let { (w, h) -> maxOf(w, h) to minOf(w, h).coerceAtLeast(1) }

    // The page's layout width: the UI height scaled to the screen's
    // aspect, never narrower than 16:9.
    private fun pageWidth(): Int {
        // short is at least 1 (see screenPx), so this division never divides by zero.
        val (long, short) = screenPx()
        val h = prefs.uiHeight
        // Example: on a 1920x1080 screen with uiHeight 540, both terms are 960. On 1024x768, the
        // aspect term is 720 but the 16:9 floor gives 960, so a 4:3 screen gets a wider page than
        // its aspect alone would.
        return maxOf(Math.round(h.toFloat() * long / short), h * 16 / 9)
    }

    // Scales the WebView so that pageWidth() CSS px fill px device pixels.
    private fun fitPage(px: Int) {
        if (px <= 0) return
        // Example: a 1920 px wide WebView with a 960 px page gives scale 200. The floor of 1 keeps
        // a tiny ratio from truncating to 0, which WebView treats as the default scale.
        web.setInitialScale((px * 100f / pageWidth()).toInt().coerceAtLeast(1))
    }

    // Re-fit the page to the current width and reload it so the new
    // layout width applies.
    fun relayout() {
        val w = web.width
        // Before the first layout, width is 0, so the screen's long side is used instead.
        fitPage(if (w > 0) w else screenPx().first)
        web.reload()
    }

    private fun hideBars() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Relayout when the layout width the page was served with no longer
    // matches the display.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // laidOut stays 0 until a page has been rewritten, so no relayout happens before the first
        // page is served.
        if (laidOut > 0 && pageWidth() != laidOut) relayout()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars shown by a swipe or a dialog are hidden again when focus returns.
        if (hasFocus) hideBars()
    }

    private fun videoEvent(ev: JSONObject) {
        web.evaluateJavascript("window.__ocVideo && window.__ocVideo($ev)", null)
    }

    fun videoBack(url: String?) =
        videoEvent(JSONObject().put("ev", "back").put("url", url ?: ""))

    // Hides the web content while native video is full-screen.
    fun pageShown(on: Boolean) { webHolder.visibility = if (on) View.VISIBLE else View.INVISIBLE }

    // Positions the native video at the page-reported rect.
    fun videoWindow(x: Double, y: Double, w: Double, h: Double, pageW: Double) {
        video.windowIn(web, x, y, w, h, pageW)
    }

    // Delivers a native player event to the page's __ocNative hook.
    fun emitToWeb(ev: JSONObject) {
        web.evaluateJavascript("window.__ocNative && window.__ocNative($ev)", null)
    }

    fun focusWeb() { web.requestFocus() }

    // Warns when the installed system WebView is older than MIN_WEBVIEW.
    private fun checkWebView() {
        val info = WebViewCompat.getCurrentWebViewPackage(this) ?: return
        // versionName like "120.0.1" gives 120. A missing or non-numeric version shows no dialog.
        val major = info.versionName?.substringBefore('.')?.toIntOrNull() ?: return
        if (major < MIN_WEBVIEW) {
            AlertDialog.Builder(this, R.style.Theme_Overcast_Dialog)
                .setTitle("Update Android System WebView")
                .setMessage("This device's web engine is version $major. Overcast needs version $MIN_WEBVIEW or newer, or some screens may look wrong. Update \"Android System WebView\" (or Chrome) from the app store.")
                .setPositiveButton("OK", null).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onStart() { super.onStart(); player.onStart(); video.wake() }
    override fun onStop() {
        // The player and video stop before super.onStop, the reverse of onStart.
        player.onStop(); video.suspend(); super.onStop()
    }
    override fun onResume() { super.onResume(); web.onResume(); Ota.poke() }
    // Switches to a freshly applied OTA snapshot and reloads home.
    fun applyUpdate() {
        val applied = Ota.apply(this) ?: return
        // As in onCreate, ota is set first so the new WebAssets points at the applied snapshot.
        ota = applied
        assets = makeAssets()
        web.loadUrl(WebAssets.home(serverNow()))
    }
    override fun onPause() { web.onPause(); super.onPause() }

    override fun onDestroy() {
        Ota.unwatch()
        player.close()
        video.release()
        web.destroy()
        super.onDestroy()
    }

    // Serves the bundled (or OTA) web assets, rewriting each HTML page.
    private fun makeAssets() = WebAssets(
        assetMgr = applicationContext.assets,
        snapshotDir = ota,
        serverOrigin = ::serverNow,
        transform = { patched ->
            // Pin the viewport meta to the layout width, remembered for
            // onConfigurationChanged, and name the app when branded.
            val n = pageWidth()
            laidOut = n
            patched
                .replace(Regex("<meta name=\"viewport\"[^>]*>"),
                    "<meta name=\"viewport\" content=\"width=$n, user-scalable=no\">")
                .let { if (AppConfig.name.isNotEmpty()) it.replaceFirst("<head>",
                    "<head>\n<meta name=\"application-name\" content=\"${TextUtils.htmlEncode(AppConfig.name)}\">", false) else it }
        },
    )

    companion object {
        private const val TAG = "Overcast"
        private const val MIN_WEBVIEW = 105

        // Pads the view by the system-bar, cutout and IME insets and
        // consumes them.
        private fun applyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val b = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            v.setPadding(b.left, b.top, b.right, b.bottom)
            return WindowInsetsCompat.CONSUMED
        }
    }
}
