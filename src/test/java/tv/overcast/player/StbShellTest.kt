/*
 * Exercises TvActivity's set-top-box shell through the JavaScript interface registered as _stb, on
 * a simulated television screen. Generic calls go through call(), which packs the arguments as a
 * JSON array and unwraps the v field of the reply. Storage, engine, server, key and tick helpers
 * are called on StbBridge directly. Results come from bridge replies, the video holder's layout,
 * the WebView's last loaded URL and intercepted page, the scripts and keys the recording WebView
 * captured, and private fields reached by reflection. Every test starts from TestKit.reset() and a
 * fresh activity; deviceCalls rebuilds the activity to see a stored setting take effect.
 */
package tv.overcast.player

import android.media.AudioTrack
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tv.overcast.player.TestKit.pump
import tv.overcast.player.TestKit.sent
import tv.overcast.player.TestKit.web

/**
 * At xhdpi (2 px per dp) the 960×540 dp screen is 1920×1080 px, the size the default layout calls
 * return.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StbShellTest {
    /**
     * Kept as a controller so deviceCalls can pause, stop and destroy the activity and build a new
     * one.
     */
    private lateinit var run: ActivityController<TvActivity>
    /**
     * act and stb are getters rather than stored values, so after a rebuild they reach the new
     * activity and its bridge.
     */
    private val act get() = run.get()
    private val stb get() = TestKit.bridge<StbBridge>(act, "_stb")
    /**
     * Any path under /movie/ streams the 60 s clip slowly. short.wav is 1 s sent whole. gone.wav
     * answers 404.
     */
    private val server = TestKit.Server()
        .on("/movie/") { it.trickle(TestKit.wav(60), "audio/wav") }
        .on("/short.wav") { it.reply(200, TestKit.wav(1), "audio/wav") }
        .on("/gone.wav") { it.reply(404) }

    @Before fun start() {
        TestKit.reset()
        run = Robolectric.buildActivity(TvActivity::class.java).setup()
    }

    @After fun stop() = server.close()

    /** gSTB.name(args…) as the shim makes it. */
    private fun call(name: String, vararg args: Any): Any? =
        JSONObject(stb.call(name, JSONArray(args.toList()).toString())).get("v").takeIf { it != JSONObject.NULL }

    /**
     * Reads the holder inside the activity's private video field: left margin, top margin, width,
     * height.
     */
    private fun box() = (TestKit.get<FrameLayout>(TestKit.get(act, "video"), "holder").layoutParams as FrameLayout.LayoutParams)
        .let { listOf(it.leftMargin, it.topMargin, it.width, it.height) }

    @Test fun playbackCalls() {
        // With position:30 in the Play argument, the reads that follow are all at 30 s or later.
        call("Play", "auto ${server.origin}/movie/1.wav position:30")
        // pump returns as soon as that event script has been recorded.
        assertTrue(pump { sent("__stbEvent(4)") })
        assertEquals(true, call("IsPlaying"))
        // GetPosTime counts seconds and GetPosTimeEx milliseconds, so 30 s is 30000 ms.
        assertTrue(call("GetPosTime") as Int >= 30)
        assertTrue(call("GetPosTimeEx") as Int >= 30000)
        // GetMediaLen is the clip's 60 s, and 30 of 60 s is 50 percent.
        assertEquals(60, call("GetMediaLen"))
        assertTrue(call("GetPosPercent") as Int >= 50)
        call("SetPosTime", 45); pump(100)
        assertTrue(call("GetPosTime") as Int >= 45)
        call("Pause"); pump(100)
        assertEquals(false, call("IsPlaying"))
        call("Continue"); pump(100)
        assertEquals(true, call("IsPlaying"))
        call("SetMute", 1); pump(100)
        assertEquals(1, call("GetMute"))
        // Volume is clamped to 0..100: 150 reads back 100 and -5 reads back 0.
        call("SetVolume", 150)
        assertEquals(100, call("GetVolume"))
        call("SetVolume", -5)
        assertEquals(0, call("GetVolume"))
        // The mono clip gives one audio PID entry, current at index 0. SetAudioPID with 3 returns
        // without error.
        assertEquals(1, JSONArray(call("GetAudioPIDs") as String).length())
        assertEquals(0, call("GetAudioPID"))
        call("SetAudioPID", 3)
        // With an empty subtitle list, the current subtitle PID reads -1.
        assertEquals(0, JSONArray(call("GetSubtitlePIDs") as String).length())
        assertEquals(-1, call("GetSubtitlePID"))
        // These setters only have to return without error; nothing is read back.
        call("SetSubtitles", false); call("SetSubtitlesSize", 24); call("SetAspect", 0x20); pump(100)
        // SetViewport takes width, height, x, y and places the holder as given: 640×360 at 100,
        // 50.
        call("SetViewport", 640, 360, 100, 50); pump(100)
        assertEquals(listOf(100, 50, 640, 360), box())
        // SetViewportEx also passes the page size, 960×540. On the 1920-wide layout every value
        // doubles: 640→1280, 360→720, 100→200, 50→100.
        call("SetViewportEx", 640, 360, 100, 50, 960, 540); pump(100)
        assertEquals(listOf(200, 100, 1280, 720), box())
        // SetPIG 1 returns the holder to full screen (-1 is MATCH_PARENT).
        call("SetPIG", 1); pump(100)
        assertEquals(listOf(0, 0, -1, -1), box())
        call("Stop"); pump(100)
        assertEquals(false, call("IsPlaying"))
        // The one-second file reaches its end and the 404 file fails, and the two report through
        // different event codes.
        call("Play", "${server.origin}/short.wav")
        assertTrue(pump(10000) { sent("__stbEvent(1)") })
        call("Play", "${server.origin}/gone.wav")
        assertTrue(pump { sent("__stbEvent(5)") })
    }

    @Test fun deviceCalls() {
        assertTrue((call("Version") as String).endsWith(" 1.3.6-tv"))
        assertTrue((call("GetDeviceModel") as String).isNotEmpty())
        // Without a stored choice, the layout is 1920×1080, and GetEnv reports the same width as
        // graphicres.
        assertEquals(1080, stb.layoutHeight())
        assertEquals(1920, stb.layoutWidth())
        assertEquals(1080, stb.pageHeight())
        assertEquals("1920x1080", stb.displayMode())
        assertEquals("1920", JSONObject(call("GetEnv") as String).getJSONObject("result").getString("graphicres"))
        // SetEnv returns true even for text that is not JSON.
        assertEquals(true, call("SetEnv", "not json"))
        // This call stores 1280 as graphicres.
        assertEquals(true, call("SetEnv", """{"graphicres":"1280"}"""))
        call("ShowVirtualKeyboard"); call("HideVirtualKeyboard"); pump(100)
        // The next layout choice reads the stored pick.
        run.pause().stop().destroy()
        // The rebuilt activity lays out at 1280×720.
        run = Robolectric.buildActivity(TvActivity::class.java).setup()
        assertEquals(720, stb.layoutHeight())
        assertEquals(1280, stb.layoutWidth())
        assertEquals("1280", JSONObject(call("GetEnv") as String).getJSONObject("result").getString("graphicres"))
        // TestKit.body has the WebView's client answer the last loaded URL. The page it serves
        // sets its viewport width to 1280.
        assertTrue(TestKit.body(act, shadowOf(web(act)).lastLoadedUrl)!!.second.contains("width=1280, user-scalable=no"))
    }

    @Test fun storage() {
        // By index, the keys come back a then b, though b was stored first. An index past the end
        // gives an empty string.
        stb.sset("b", "2"); stb.sset("a", "1")
        assertEquals("1", stb.sget("a"))
        assertEquals(2, stb.slen())
        assertEquals(listOf("a", "b", ""), listOf(stb.skey(0), stb.skey(1), stb.skey(2)))
        // A deleted key reads as empty, and sclear empties the store.
        stb.sdel("a")
        assertEquals("", stb.sget("a"))
        stb.sclear()
        assertEquals(0, stb.slen())
        call("SaveUserData", "notes", "hello")
        assertEquals("hello", call("LoadUserData", "notes"))
        // A name with .. leaves no file named escape in filesDir. LoadUserData with a .. name
        // returns empty.
        call("SaveUserData", "../escape", "x")
        assertFalse(java.io.File(act.filesDir, "escape").exists())
        assertEquals("", call("LoadUserData", "../stb/notes"))
    }

    @Test fun enginesAndLiveFormat() {
        // The reply names the current engine and the list, ExoPlayer only; asking for vlc keeps
        // exo.
        assertEquals("""{"engine":"exo","list":[{"id":"exo","label":"ExoPlayer"}]}""", stb.engines())
        stb.setEngine("vlc")
        assertEquals("exo", JSONObject(stb.engines()).getString("engine"))
        stb.setLiveFormat("ts")
        assertEquals("ts", stb.liveFormat())
        // ts is taken as given, but p2p reads back hls while p2p is off (reset() clears
        // serverP2P). After setP2P(true), liveFormat reads p2p.
        stb.setLiveFormat("p2p")
        assertEquals("hls", stb.liveFormat())
        stb.setP2P(true)
        assertEquals("p2p", stb.liveFormat())
    }

    @Test fun serverSwitching() {
        // This plain-http URL with a path leaves no login waiting.
        stb.setServer("http://tv.example/x", "ann", "pw")
        pump(100)
        assertEquals("", stb.takeLogin())
        // An https origin loads the local index with the server URL-encoded in the query (: as
        // %3A, / as %2F). The login is kept as JSON with the quote escaped.
        stb.setServer("https://tv.example", "ann", "p\"w")
        pump(100)
        assertEquals("https://overcast.local/index.html?server=https%3A%2F%2Ftv.example", shadowOf(web(act)).lastLoadedUrl)
        assertEquals("""{"username":"ann","password":"p\"w"}""", stb.takeLogin())
        // takeLogin hands the login over once; a second call returns empty.
        assertEquals("", stb.takeLogin())
        // moveTo's login JSON is passed through unchanged.
        stb.moveTo("http://other.example:81", """{"token":"t"}""")
        pump(100)
        assertEquals("""{"token":"t"}""", stb.takeLogin())
        // From the page's bridge thread while the main thread is busy, the login still comes.
        stb.moveTo("http://other.example:82", """{"token":"u"}""")
        pump(100)
        var login = ""
        // The main thread is blocked in join while the other thread reads, so the login must be
        // ready without the main looper running.
        Thread { login = stb.takeLogin() }.apply { start(); join() }
        assertEquals("""{"token":"u"}""", login)
        // clearServerWith loads the index with no server query and leaves an error JSON as the
        // login.
        stb.clearServerWith("Blocked")
        pump(100)
        assertEquals("https://overcast.local/index.html", shadowOf(web(act)).lastLoadedUrl)
        assertEquals("""{"error":"Blocked"}""", stb.takeLogin())
        stb.moveTo("http://other.example:81", "{}")
        // clearServer after moveTo drops the pending login, so nothing is left to take.
        stb.clearServer()
        pump(100)
        assertEquals("", stb.takeLogin())
        // With redeem pointed at port 1 on loopback, the page is still answered, with status 0 and
        // an empty body.
        TestKit.set(AppConfig, "redeem", "http://127.0.0.1:1/")
        stb.redeem("1")
        assertTrue(pump { sent("""__ocRedeemed({"status":0,"body":""})""") })
    }

    @Test fun remoteKeys() {
        // keys holds what reached the WebView itself; scripts holds the __stbKey calls the shell
        // sent.
        val keys = TestKit.keys
        fun key(action: Int, code: Int, down: Long, at: Long = down, repeat: Int = 0) =
            act.dispatchKeyEvent(KeyEvent(down, at, action, code, repeat))
        val t = SystemClock.uptimeMillis()
        // Red's first down sends one script, while its repeat at 600 ms and its up add nothing.
        // Back's down sends one more, so exactly two scripts are recorded.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, t)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, t, t + 600, 1)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED, t)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, t)
        assertEquals(listOf("window.__stbKey && window.__stbKey(112, 'c')", "window.__stbKey && window.__stbKey(8, '')"), TestKit.scripts)
        // OK tapped reaches the page as a whole press; held past 500 ms it is MENU, once.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, t)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, t, t + 100)
        // 23 is KEYCODE_DPAD_CENTER, and 0 and 1 are ACTION_DOWN and ACTION_UP, so the 100 ms tap
        // arrives as a down then an up.
        assertEquals(listOf("23 0", "23 1"), keys)
        // Enter held: repeats at 300, 550 and 600 ms, then an up at 700 ms.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, t)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, t, t + 300, 1)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, t, t + 550, 2)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, t, t + 600, 3)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, t, t + 700)
        // Nothing from the held Enter reaches the WebView, and although two repeats pass 500 ms,
        // the script is sent once.
        assertEquals(2, keys.size)
        assertEquals(1, TestKit.scripts.count { it.endsWith("__stbKey(122, 'c')") })
        // The key ticks.
        val ticker = act.ticker
        // A static track's write() readies it on a device; Robolectric's AudioTrack leaves that out.
        listOf("tap", "held").forEach { TestKit.set(TestKit.get<AudioTrack>(ticker, it), "mState", AudioTrack.STATE_INITIALIZED) }
        // tick(false) plays tap and leaves held stopped; tick(true) plays held.
        stb.tick(false)
        assertTrue(pump { TestKit.get<AudioTrack>(ticker, "tap").playState == AudioTrack.PLAYSTATE_PLAYING })
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, TestKit.get<AudioTrack>(ticker, "held").playState)
        stb.tick(true)
        assertTrue(pump { TestKit.get<AudioTrack>(ticker, "held").playState == AudioTrack.PLAYSTATE_PLAYING })
    }

    @Test fun exitAndWarmUp() {
        val video = TestKit.get<PageVideo>(act, "video")
        // Finishing the page load starts the warm-up. engineId is still empty right after and
        // turns exo only once the looper runs.
        shadowOf(web(act)).webViewClient.onPageFinished(web(act), shadowOf(web(act)).lastLoadedUrl)
        assertEquals("", video.engineId)
        assertTrue(pump { video.engineId == "exo" })
        // exit moves the task to the back.
        stb.exit()
        pump(100)
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }
}
