package tv.overcast.player

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** The JavaScript interface the web UI talks to. */
class NativeBridge(private val act: MainActivity, private val prefs: Prefs) {
    /**
     * JavascriptInterface methods run on a WebView background thread, so every activity or player
     * call is posted to the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Reports a successful UI start to Ota. */
    @JavascriptInterface fun ready() = Ota.ready(act.applicationContext)

    /** True once an update is staged. */
    @JavascriptInterface fun updateReady(): Boolean = Ota.staged(act.applicationContext)

    /** Applies a staged update on the main thread; returns immediately. */
    @JavascriptInterface fun applyUpdate() {
        // This returns before the update is applied; the page cannot learn the outcome from this
        // call.
        main.post { act.applyUpdate() }
    }

    /**
     * Each list is an array of {id, label} objects, so the page can build its pickers from this
     * one call.
     */
    @JavascriptInterface
    fun info(): String = JSONObject()
        .put("version", BuildConfig.VERSION_NAME)
        .put("engine", prefs.engine)
        .put("engines", JSONArray().apply {
            prefs.engines.forEach { (id, label) ->
                put(JSONObject().put("id", id).put("label", label))
            }
        })
        .put("liveFormat", prefs.liveFormatNow)
        .put("liveFormats", JSONArray().apply {
            prefs.liveFormats.forEach { (id, label) ->
                put(JSONObject().put("id", id).put("label", label))
            }
        })
        .put("size", prefs.uiSize)
        .put("sizes", JSONArray().apply {
            // For sizes the label is the first element of each UI_SIZES value.
            Prefs.UI_SIZES.forEach { (id, size) ->
                put(JSONObject().put("id", id).put("label", size.first))
            }
        })
        .toString()

    @JavascriptInterface
    fun setEngine(id: String) { prefs.engine = id }

    @JavascriptInterface
    fun setLiveFormat(id: String) { prefs.liveFormat = id }

    /**
     * This goes through the Prefs companion, not the instance passed to this bridge.
     */
    @JavascriptInterface
    fun setP2P(on: Boolean) { Prefs.serverP2P = on }

    /** Stores a known UI size and relayouts right away. */
    @JavascriptInterface
    fun setSize(id: String) {
        // Unknown ids are ignored, and re-sending the current size skips a needless relayout.
        if (id != prefs.uiSize && Prefs.UI_SIZES.containsKey(id)) {
            prefs.uiSize = id
            main.post { act.relayout() }
        }
    }

    @JavascriptInterface
    fun play(json: String) {
        // Bad JSON, or a session the constructor rejects, drops the call silently.
        val session = try {
            PlayerController.Session(JSONObject(json))
        } catch (e: Exception) {
            return
        }
        main.post { act.player.open(session) }
    }

    @JavascriptInterface
    fun close() {
        main.post { act.player.close() }
    }

    // ── Live-channel video ─────────────
    @JavascriptInterface
    fun videoPlay(url: String, alt: String) {
        main.post { act.video.playLive(url, alt) }
    }

    @JavascriptInterface
    fun videoStop() {
        main.post { act.video.stop() }
    }

    @JavascriptInterface
    fun videoPause() {
        main.post { act.video.pause() }
    }

    @JavascriptInterface
    fun videoResume() {
        main.post { act.video.resume() }
    }

    @JavascriptInterface
    fun videoMuted(on: Boolean) {
        main.post { act.video.muted = on }
    }

    /** Rect of the video tile in page coordinates, with the page width for scaling. */
    @JavascriptInterface
    fun videoRect(x: Double, y: Double, w: Double, h: Double, pageW: Double) {
        main.post { act.videoWindow(x, y, w, h, pageW) }
    }

    // ── Distribution ──
    @JavascriptInterface fun global(): Boolean = AppConfig.global
    @JavascriptInterface fun mnemonic(): String? = AppConfig.mnemonic

    /** Redeems a code off the main thread and hands the result to the activity. */
    @JavascriptInterface
    fun redeem(code: String) {
        // Redeem.post blocks on the network, so it runs on a new thread and the result is
        // delivered on the main thread.
        thread {
            val (status, doc) = Redeem.post(code, "Overcast/${BuildConfig.VERSION_NAME}")
            main.post { act.redeemed(status, doc) }
        }
    }

    /** Switches the shell to the given server origin with its login. */
    @JavascriptInterface
    fun moveTo(origin: String, login: String) {
        main.post { act.useServer(origin, login) }
    }

    /** Takes the pending login from the activity. */
    @JavascriptInterface fun takeLogin(): String = act.takeLogin()

    /** Forgets the current server and reports the error. */
    @JavascriptInterface
    fun clearServer(error: String) {
        main.post { act.forgetServer(error) }
    }

    /** Profile list kept in local prefs. */
    @JavascriptInterface fun profiles(): String = prefs.profiles

    @JavascriptInterface
    fun setProfiles(json: String) {
        // The string is stored exactly as given; it is not checked to be JSON.
        prefs.profiles = json
    }

    @JavascriptInterface
    fun exit() {
        main.post { act.finish() }
    }
}
