package tv.overcast.player

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The STB-API surface reachable from inside the WebView: the `call(fn, paramsJson)`
 * dispatcher, the scoped storage, and the host controls (update, servers, exit) and
 * layout facts. Calls that touch the player or the UI hop to the main thread via
 * [onMain]; values the page reads synchronously are fetched on the main thread via [ask].
 */
class StbBridge(
    private val act: TvActivity,
    private val video: PageVideo,
) {
    private val main = Handler(Looper.getMainLooper())

    // Scoped storage: a plain prefs file and a plain directory of files, both
    // private to the app.
    private val store = act.getSharedPreferences("stb", Context.MODE_PRIVATE)
    /**
     * The directory is created up front so SaveUserData can write without creating it.
     */
    private val userDir = File(act.filesDir, "stb").apply { mkdirs() }

    // The page's volume register: the page stores the set volume and reads it back.
    @Volatile
    private var pageVolume = 100

    @JavascriptInterface
    fun ready() = Ota.ready(act.applicationContext)

    @JavascriptInterface
    fun updateReady() = Ota.staged(act.applicationContext)

    @JavascriptInterface
    fun applyUpdate() {
        main.post { act.applyUpdate() }
    }

    /** The layout panel's height. */
    @JavascriptInterface
    fun layoutHeight() = act.layoutHeight

    @JavascriptInterface
    fun layoutWidth() = act.layoutWidth

    /** The page height reported by the activity. */
    @JavascriptInterface
    fun pageHeight() = act.pageHeight

    /**
     * The display's current physical mode, as `longer x shorter` in pixels, or an
     * empty string if it can't be read.
     */
    @JavascriptInterface
    fun displayMode(): String {
        return try {
            // The physical size may be reported portrait-first, so 1080 by 1920 still reads
            // "1920x1080".
            val mode = act.windowManager.defaultDisplay.mode
            val longer = maxOf(mode.physicalWidth, mode.physicalHeight)
            val shorter = minOf(mode.physicalWidth, mode.physicalHeight)
            "${longer}x$shorter"
        } catch (e: Exception) {
            ""
        }
    }

    /** A D-pad step, forwarded to the activity's ticker. */
    @JavascriptInterface
    fun tick(held: Boolean) = act.ticker.tick(held)

    @JavascriptInterface
    fun engines(): String {
        val list = JSONArray()
        act.prefs.engines.forEach { (id, name) -> list.put(JSONObject().put("id", id).put("label", name)) }
        return JSONObject().put("engine", act.prefs.engine).put("list", list).toString()
    }

    @JavascriptInterface
    fun setEngine(id: String) {
        act.prefs.engine = id
    }

    @JavascriptInterface
    fun global() = AppConfig.global

    /** The player mnemonic from the app config. */
    @JavascriptInterface
    fun mnemonic() = AppConfig.mnemonic

    /**
     * Posts the code to the registry on a worker thread and hands the reply
     * (status code and body) to the activity on the main thread.
     */
    @JavascriptInterface
    fun redeem(code: String) {
        // The network post runs off the bridge thread so the page's call returns at once.
        Thread {
            val (httpCode, body) = Redeem.post(code, "OvercastTV/${BuildConfig.VERSION_NAME}")
            onMain { act.redeemed(httpCode, body) }
        }.start()
    }

    /** Switch to a server, passing the credentials as a JSON login object. */
    @JavascriptInterface
    fun setServer(origin: String, user: String, pass: String) {
        // Building the login through JSONObject escapes quotes or backslashes in the credentials.
        val auth = JSONObject().put("username", user).put("password", pass).toString()
        onMain { act.useServer(origin, auth) }
    }

    /** Switch to a server with an already-built login. */
    @JavascriptInterface
    fun moveTo(origin: String, login: String) = onMain { act.useServer(origin, login) }

    /** The pending login, taken once (cleared after reading); empty if none. */
    @JavascriptInterface
    fun takeLogin(): String = synchronized(act) {
        // Reading and clearing under the activity's lock, which its writes take too, hands the login
        // out at most once, without waiting on a busy main thread.
        val l = act.pendingLogin
        act.pendingLogin = null
        l
    } ?: ""

    /** Drop the remembered portal. */
    @JavascriptInterface
    fun clearServer() = onMain { act.forgetServer() }

    /** Drop the remembered portal, recording the given error. */
    @JavascriptInterface
    fun clearServerWith(error: String) = onMain { act.forgetServer(error) }

    @JavascriptInterface
    fun liveFormat() = act.prefs.liveFormatNow

    @JavascriptInterface
    fun setLiveFormat(id: String) {
        act.prefs.liveFormat = id
    }

    @JavascriptInterface
    fun setP2P(on: Boolean) { Prefs.serverP2P = on }

    /** Send the activity to the background, from the page. */
    @JavascriptInterface
    fun exit() = onMain { act.moveTaskToBack(true) }

    /** Run a page STB call in the host — the `call(fn, paramsJson)` dispatcher. */
    @JavascriptInterface
    fun call(name: String, json: String): String {
        // With an empty array every optX below returns its default: 0, "" or false.
        val p = try {
            JSONArray(json)
        } catch (e: Exception) {
            JSONArray()
        } // bad params → arg fallbacks
        val result: Any? = when (name) {
            "GetDeviceModel", "GetDeviceModelExt" -> "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            "Version" -> "${act.applicationInfo.loadLabel(act.packageManager)} ${BuildConfig.VERSION_NAME}"
            "GetDeviceImageVersionCurrent" -> "Android ${Build.VERSION.RELEASE}"
            "IsPlaying" -> ask { video.isPlaying }
            "GetStandByStatus" -> false
            "GetPosTime" -> (ask { video.positionMs / 1000 } ?: 0L)
            // *Ex is the millisecond form.
            "GetPosTimeEx" -> (ask { video.positionMs } ?: 0L)
            "GetMediaLen" -> (ask { video.durationMs / 1000 } ?: 0L)
            "GetPosPercent" -> (ask {
                // A zero or unknown duration gives 0 rather than dividing by zero. Position 30000
                // ms of 120000 ms gives 25.
                video.durationMs.takeIf { it > 0 }
                    ?.let { (video.positionMs * 100 / it).toInt() } ?: 0
            } ?: 0)
            "GetAudioPIDs", "GetAudioPIDsEx" -> (ask { pids(video.audioTracks()) }
                ?: "[]")
            "GetSubtitlePIDs" -> (ask { pids(video.textTracks()) } ?: "[]")
            "GetAudioPID" -> (ask {
                // This is -1 when no audio track is selected; 0 only when the query times out.
                video.audioTracks().indexOfFirst { it.selected }
            } ?: 0)
            "GetSubtitlePID" -> (ask {
                video.textTracks().indexOfFirst { it.selected }
            } ?: -1)
            "GetMute" -> if (ask { video.muted } == true) 1 else 0
            // 0..100 as the page sets it — see volume().
            "GetVolume" -> volume()
            "GetDeviceMacAddress" -> ""
            "GetEnv" -> JSONObject().put(
                "result", JSONObject().put(
                    "graphicres",
                    if (act.layoutHeight == 1080) "1920" else "1280"
                )
            )
                .toString()
            "GetVideoInfo" -> (ask {
                val (w, h) = video.videoSize
                "{pictureWidth: $w, pictureHeight: $h}"
            } ?: "")
            "SetEnv" -> {
                // The parameter is itself a JSON string; malformed input leaves graphicRes
                // unchanged, and the call still answers true.
                runCatching { JSONObject(p.optString(0)) }.getOrDefault(JSONObject())
                    .optString("graphicres").takeIf { it.isNotEmpty() }?.let {
                        // Any non-empty value other than "1920" sets this to false.
                        act.setGraphicRes(it == "1920")
                    }
                true
            }

            // The volume the page sets.
            "SetVolume" -> run {
                setVolume(p.optInt(0))
                null
            }

            "Play" -> {
                val url = p.optString(0); onMain { video.play(url) }; null
            }

            "Pause" -> {
                onMain { video.pause() }; null
            }

            "Continue" -> {
                onMain { video.resume() }; null
            }
            "Stop" -> {
                onMain { video.stop() }; null
            }
            "StandBy" -> null
            "SetMute" -> run {
                val on = p.optInt(0) == 1 || p.optBoolean(0)
                onMain { video.muted = on }; null
            }

            // Turning subtitles off deselects the text track.
            "SetSubtitles" -> {
                // Turning subtitles on changes nothing here; only off deselects.
                val on = p.optBoolean(0) || p.optInt(0) == 1
                if (!on) onMain { video.selectText(-1) }; null
            }

            // App-data persistence. Both ways go through the same untrusted name
            // argument, so fileOf rejects names that could step out of userDir.
            "LoadUserData" -> fileOf(p.optString(0))?.takeIf { it.exists() }?.readText() ?: ""

            "SaveUserData" -> {
                fileOf(p.optString(0))?.writeText(p.optString(1))
                null
            }

            "HideVirtualKeyboard" -> {
                onMain { act.hideKeyboard() }; null
            }

            "ShowVirtualKeyboard" -> {
                onMain { act.showKeyboard() }; null
            }

            "SetViewportEx" -> {
                // Elements 2 and 3 are passed before 0 and 1. A zero or negative element 4 or 5
                // falls back to the layout width or page height.
                val dims = p.ints(6); onMain {
                    val vw = if (dims[4] > 0) dims[4] else act.layoutWidth
                    val vh = if (dims[5] > 0) dims[5] else act.pageHeight
                    video.window(dims[2], dims[3], dims[0], dims[1], vw, vh)
                }; null
            }

            "SetViewport" -> {
                val dims = p.ints(4); onMain {
                video.window(dims[2], dims[3], dims[0], dims[1], act.layoutWidth, act.pageHeight)
            }; null
            }

            "SetAspect" -> {
                // Only bits 4 to 7 choose the mode, so 0x23 gives 2 and the low nibble is ignored.
                val mode = (p.optInt(0) shr 4) and 0xF; onMain { video.scale(mode) }; null
            }

            "SetAudioPID" -> {
                val idx = p.optInt(0); onMain { video.selectAudio(idx) }; null
            }

            "SetSubtitlePID" -> {
                val idx = p.optInt(0); onMain { video.selectText(idx) }; null
            }

            "SetPosTime" -> {
                // The page gives seconds and the player takes milliseconds, so 90 seeks to 90000.
                val t = p.optLong(0); onMain { video.seekTo(t * 1000) }; null
            }

            "SetSubtitlesSize" -> {
                // Size is relative to 12 px, so 24 gives a scale of 2.0. Zero or negative sizes
                // are ignored.
                val px = p.optInt(0); if (px > 0) onMain { video.textScale(px / 12f) }; null
            }

            "SetTopWin" -> null
            "SetPIG" -> {
                if (p.optInt(0) == 1) onMain { video.fullScreen() }; null
            }

            else -> null
        }
        // Every reply is wrapped as {"v": value}, with JSON null for no value.
        return JSONObject().put("v", result ?: JSONObject.NULL).toString()
    }

    // Scoped key/value storage backed by SharedPreferences.
    @JavascriptInterface
    fun sget(k: String): String = store.getString(k, "") ?: ""

    @JavascriptInterface
    fun sset(k: String, v: String) {
        store.edit().putString(k, v).apply()
    }

    @JavascriptInterface
    fun sdel(k: String) {
        store.edit().remove(k).apply()
    }

    @JavascriptInterface
    fun sclear() {
        store.edit().clear().apply()
    }

    @JavascriptInterface
    fun slen(): Int = store.all.size

    /**
     * Keys are sorted so an index names the same key between calls while the store is unchanged.
     * An out-of-range index gives "".
     */
    @JavascriptInterface
    fun skey(i: Int): String = store.all.keys.sorted().getOrNull(i) ?: ""

    // --- helpers ---------------------------------------------------------

    /** Run a player/UI action on the main thread (the JavascriptInterface thread isn't). */
    private fun onMain(fn: () -> Unit) {
        main.post(fn)
    }

    /** Run a player query on the main thread and wait for its result; runs it
     * directly when already on the main thread. Gives up after 300 ms and
     * returns null rather than blocking the caller. */
    private fun <T> ask(fn: () -> T): T? {
        // On the main thread the query runs inline; posting it and then waiting would block the
        // very looper that must run it, so every call would time out and return null.
        if (Looper.myLooper() == Looper.getMainLooper()) return fn()
        var result: T? = null
        val done = CountDownLatch(1)
        main.post {
            try {
                result = fn()
            } finally {
                // Counting down in finally means a query that throws releases the caller at once,
                // with a null result, instead of after the full 300 ms.
                done.countDown()
            }
        }
        // On timeout this returns null, but the posted query still runs later and its value is
        // dropped. The latch makes the write to result visible here once await succeeds.
        return if (done.await(300, TimeUnit.MILLISECONDS)) result else null
    }

    /**
     * Reading through optDouble truncates fractional numbers (12.7 becomes 12). Missing or
     * non-numeric entries become 0.
     */
    private fun JSONArray.ints(n: Int): IntArray = IntArray(n) { optDouble(it, 0.0).toInt() }

    private fun pids(list: List<Engine.Track>): String {
        val arr = JSONArray()
        list.forEachIndexed { i, t ->
            arr.put(
                JSONObject().put("pid", i).put("lang", JSONArray().put(t.label).put(""))
                    .put("code", t.lang)
            )
        }
        return arr.toString()
    }

    // The page's own volume register — the page both sets and reads it.
    private fun volume(): Int = pageVolume

    private fun setVolume(pct: Int) {
        // Out-of-range values are clamped, so 150 stores 100 and -5 stores 0. The value is only
        // stored; nothing here changes the player.
        pageVolume = pct.coerceIn(0, 100)
    }

    /** A scoped key as a file, or null if it would step out of [userDir] — keys are
     * opaque identifiers from page storage, never paths. */
    private fun fileOf(name: String): File? =
        if (name.isBlank() || '/' in name || ".." in name) null else File(userDir, name)
}
