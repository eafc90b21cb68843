/*
 * These Robolectric tests drive MainActivity through the bridge object that the page sees as
 * "OvercastNative", then check what comes back from the activity, its video view, the WebView
 * shadow and a local HTTP server. Each test starts from TestKit.reset and a newly built activity.
 * Work that finishes later is awaited with pump, either for a set amount or until a condition
 * holds. Script calls sent to the page are checked with sent, and the server's request log shows
 * what the player fetched.
 */
package tv.overcast.player

import android.view.KeyEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.overcast.player.TestKit.pump
import tv.overcast.player.TestKit.sent
import tv.overcast.player.TestKit.web

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /**
     * act and page are getters, so they always follow the activity that run holds at the moment
     * they are read, even after run is replaced.
     */
    private lateinit var run: ActivityController<MainActivity>
    private val act get() = run.get()
    private val page get() = TestKit.bridge<NativeBridge>(act, "OvercastNative")
    /**
     * "/live/" trickles a 60-second WAV unless the path contains "never", which stalls for a
     * minute. "/redeem" echoes the posted body with status 201.
     */
    private val server = TestKit.Server()
        .on("/live/") { x -> if ("never" in x.requestURI.path) Thread.sleep(60_000) else x.trickle(TestKit.wav(60), "audio/wav") }
        .on("/redeem") { x -> x.reply(201, "got ${x.requestBody.readBytes().decodeToString()}".toByteArray()) }

    @Before fun start() {
        TestKit.reset()
        // setup() takes the activity through create, start and resume, so every test begins with a
        // resumed activity.
        run = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After fun stop() = server.close()

    private fun info() = JSONObject(page.info())
    /**
     * Returns each entry's "id" in array order, so the assertions also check the order in which
     * options are offered.
     */
    private fun ids(key: String) = info().getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
    private fun engine(): Engine = TestKit.get(act.video, "engine")

    @Test fun settingsChangeWhatInfoReports() {
        assertEquals(listOf("ts", "hls"), ids("liveFormats"))
        assertEquals(listOf("large", "standard", "small"), ids("sizes"))
        assertEquals("standard", info().getString("size"))
        page.setLiveFormat("ts")
        // "dash" is not among the formats, so the earlier "ts" stays.
        page.setLiveFormat("dash")
        assertEquals("ts", info().getString("liveFormat"))
        // P2P is offered, and chosen, only while the server has it.
        page.setLiveFormat("p2p")
        // The p2p request is remembered. It reads as hls while the server lacks P2P, then as p2p
        // once setP2P(true) adds it to the list.
        assertEquals("hls", info().getString("liveFormat"))
        page.setP2P(true)
        assertEquals(listOf("ts", "hls", "p2p"), ids("liveFormats"))
        assertEquals("p2p", info().getString("liveFormat"))
        page.setEngine("exo")
        assertEquals("exo", info().getString("engine"))
        // Reloads are counted first: only the valid "small" adds one, and "huge" changes nothing.
        val reloads = shadowOf(web(act)).reloadInvocations
        page.setSize("small")
        page.setSize("huge")
        pump(200)
        assertEquals("small", info().getString("size"))
        assertEquals(reloads + 1, shadowOf(web(act)).reloadInvocations)
    }

    @Test fun theLiveTilePlaysWhereThePageSaysAndAsItSays() {
        page.setLiveFormat("ts")
        page.videoPlay("${server.origin}/live/u/p/1.m3u8", "${server.origin}/live/u/p/1.ts")
        assertTrue(pump { sent("__ocVideo({\"ev\":\"playing\"})") })
        // With ts chosen, only the .ts URL is fetched and the .m3u8 URL is never requested.
        assertEquals(listOf("GET /live/u/p/1.ts"), server.log.toList())
        assertTrue(act.video.isPlaying)
        // Robolectric's WebView measures nothing, so it is given the page's size, and the bridge's
        // posted call is made at once, before a layout pass takes the size away again.
        web(act).right = 960
        act.videoWindow(10.0, 20.0, 320.0, 180.0, 960.0)
        // The last call wins: the view is 960 wide and the page is 480, so the scale is 2 and (10,
        // 20, 320, 180) becomes (20, 40, 640, 360).
        act.videoWindow(10.0, 20.0, 320.0, 180.0, 480.0)
        val box = (TestKit.get<FrameLayout>(act.video, "holder").layoutParams as FrameLayout.LayoutParams)
        assertEquals(listOf(20, 40, 640, 360), listOf(box.leftMargin, box.topMargin, box.width, box.height))
        page.videoPause(); pump(200)
        assertFalse(act.video.isPlaying)
        page.videoResume(); pump(200)
        assertTrue(act.video.isPlaying)
        page.videoMuted(true); pump(200)
        assertTrue(engine().muted)
        page.videoStop(); pump(200)
        assertFalse(act.video.isPlaying)
        // With HLS chosen the HLS URL plays; one that never starts is reported to the page.
        page.setLiveFormat("hls")
        page.videoPlay("${server.origin}/live/u/p/never.m3u8", "${server.origin}/live/u/p/never.ts")
        // The longer pump gives the stalled HLS request time to be reported as an error, and the
        // TS URL is never fetched.
        assertTrue(pump(15000) { sent("__ocVideo({\"ev\":\"error\"})") })
        assertTrue(server.log.all { "never.ts" !in it })
    }

    @Test fun theServerMovesOnlyToABareOrigin() {
        page.moveTo("http://tv.example:8080/portal", "{}")
        page.moveTo("ftp://tv.example", "{}")
        // A URL with a path and one with a non-http scheme are both refused, so the start page
        // stays loaded.
        pump(200)
        assertEquals("https://overcast.local/index.html", shadowOf(web(act)).lastLoadedUrl)
        page.moveTo("http://tv.example:8080", """{"user":"ann"}""")
        pump(200)
        // The accepted origin is URL-encoded into the server parameter, and the loaded body
        // carries it in a content attribute.
        assertEquals("https://overcast.local/index.html?server=http%3A%2F%2Ftv.example%3A8080", shadowOf(web(act)).lastLoadedUrl)
        assertTrue(TestKit.body(act, shadowOf(web(act)).lastLoadedUrl)!!.second.contains("content=\"http://tv.example:8080\""))
        assertEquals("""{"user":"ann"}""", page.takeLogin())
        // The login JSON is handed over once; a second take returns an empty string.
        assertEquals("", page.takeLogin())
        // clearServer reloads the bare start page, passes the message on as the login error and
        // wipes the saved server.
        page.clearServer("Account expired")
        pump(200)
        assertEquals("https://overcast.local/index.html", shadowOf(web(act)).lastLoadedUrl)
        assertEquals("Account expired", JSONObject(page.takeLogin()).getString("error"))
        assertEquals("", Prefs(act).server)
    }

    @Test fun redeemPostsTheCodesDigits() {
        TestKit.set(AppConfig, "redeem", "${server.origin}/redeem")
        // Only the digits are posted, as code=123456.
        page.redeem("12-34 56")
        assertTrue(pump { sent("__ocRedeemed") })
        assertTrue(sent("""__ocRedeemed({"status":201,"body":"got code=123456"})"""))
        TestKit.set(AppConfig, "redeem", "http://127.0.0.1:1/redeem")
        // The scripts are cleared so that the earlier __ocRedeemed call cannot satisfy the next
        // wait.
        TestKit.scripts.clear()
        // Port 1 refuses the connection, which is reported as status 0 with an empty body.
        page.redeem("9")
        assertTrue(pump { sent("""__ocRedeemed({"status":0,"body":""})""") })
    }

    @Test fun profilesOutliveTheActivity() {
        page.setProfiles("""[{"name":"Kids"}]""")
        // The profiles set on the first activity are read back from a freshly built one.
        run.pause().stop().destroy()
        run = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("""[{"name":"Kids"}]""", page.profiles())
    }

    @Test fun keysAndBack() {
        fun key(code: Int) = act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        page.play("""{"url": "${server.origin}/live/u/p/1.ts", "id": "g"}""")
        pump(200)
        assertTrue(act.player.isOpen)
        // Guide closes the player and is forwarded to the page as a 'Guide' key. Menu becomes a
        // contextmenu mouse event.
        key(KeyEvent.KEYCODE_GUIDE)
        assertFalse(act.player.isOpen)
        assertTrue(sent("key:'Guide'"))
        key(KeyEvent.KEYCODE_MENU)
        assertTrue(sent("new MouseEvent('contextmenu'"))
        // Back: the player first, then a web full-screen view, then the page's own back.
        page.play("""{"url": "${server.origin}/live/u/p/1.ts", "id": "g"}""")
        pump(200)
        act.onBackPressedDispatcher.onBackPressed()
        act.onBackPressedDispatcher.onBackPressed()
        assertFalse(act.player.isOpen)
        var hidden = false
        // With a web full-screen view showing, back calls that view's hide callback.
        shadowOf(web(act)).webChromeClient.onShowCustomView(View(act), WebChromeClient.CustomViewCallback { hidden = true })
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden)
        // After that, back asks the page through __ocBack. "true" means the page handled it, and
        // "false" moves the task to the back.
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals("window.__ocBack ? window.__ocBack() : false", shadowOf(web(act)).lastEvaluatedJavascript)
        shadowOf(web(act)).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(act).isTaskMovedToBack)
        act.onBackPressedDispatcher.onBackPressed()
        shadowOf(web(act)).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }

    @Test fun lifecycle() {
        page.videoPlay("${server.origin}/live/u/p/1.m3u8", "")
        assertTrue(pump { server.log.isNotEmpty() })
        // Stopping clears the current URL. Resuming restores it, and the second request in the log
        // shows playback restarting.
        run.pause().stop()
        assertEquals("", act.video.current)
        run.start().resume()
        assertEquals("${server.origin}/live/u/p/1.m3u8", act.video.current)
        assertTrue(pump { server.log.size >= 2 })
        val old = act
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // After a reported renderer crash, the handler returns true and a new activity replaces
        // the old one.
        assertTrue(shadowOf(web(act)).webViewClient.onRenderProcessGone(web(act), gone))
        pump(200)
        assertNotSame(old, act)
        // exit() finishes the activity.
        page.exit()
        pump(200)
        assertTrue(act.isFinishing)
    }
}
