/*
 * Drives MainActivity's native player end to end under Robolectric, with a local HTTP server
 * serving WAV files and the main looper pumped by hand. Each test builds a fresh activity after
 * TestKit.reset() clears process-wide state. It opens a session by passing a JSON string to the
 * bridge named OvercastNative, then clicks views and sends keys. It reads back views, the video's
 * state, the server's request log and the scripts sent to the page. A request reaching the server
 * is the sign that loading began, and recorded ev scripts are the page-facing results checked.
 */
package tv.overcast.player

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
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
import org.robolectric.shadows.ShadowAlertDialog
import tv.overcast.player.TestKit.pump
import tv.overcast.player.TestKit.sent

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Both are rebuilt for every test in start().
     */
    private lateinit var act: MainActivity
    private lateinit var page: NativeBridge
    /**
     * clip.wav is 60 s sent a little at a time, so it is still playing when the test clicks.
     * short.wav is 1 s sent whole, so playback reaches its end quickly. gone.wav answers 404 with
     * no body.
     */
    private val server = TestKit.Server()
        .on("/clip.wav") { it.trickle(TestKit.wav(60), "audio/wav") }
        .on("/short.wav") { it.reply(200, TestKit.wav(1), "audio/wav") }
        .on("/gone.wav") { it.reply(404) }

    @Before fun start() {
        // Clearing first gives every test's new activity the same process-wide state, whatever an
        // earlier test left behind.
        TestKit.reset()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Taken from the WebView's registered JavaScript interfaces, so calls on it arrive as the
        // page's would.
        page = TestKit.bridge(act, "OvercastNative")
    }

    @After fun stop() = server.close()

    private fun v(id: Int): View = act.findViewById(id)
    private fun shown(id: Int) = v(id).visibility == View.VISIBLE
    private fun text(id: Int) = (v(id) as TextView).text.toString()
    /**
     * Every session gets id s1 unless a caller pair also has key id, since the later entry in
     * mapOf wins. The 300 ms pump gives the main looper time to act on the call before any check.
     */
    private fun play(vararg kv: Pair<String, Any>) {
        page.play(JSONObject(mapOf("id" to "s1", *kv)).toString())
        pump(300)
    }
    /**
     * Counts logged "METHOD /path" lines ending with path, so a request carrying a query string
     * would not count.
     */
    private fun requests(path: String) = server.log.count { it.endsWith(path) }

    @Test fun aSessionOpensPlaysAndCloses() {
        play("url" to "${server.origin}/clip.wav", "title" to "First clip", "subtitle" to "Pilot")
        assertTrue(shown(R.id.player_root))
        assertEquals("First clip", text(R.id.title))
        assertEquals("Pilot", text(R.id.subtitle))
        // No live flag was sent, so the live pill stays hidden.
        assertFalse(shown(R.id.live_pill))
        assertTrue(pump { requests("/clip.wav") > 0 })
        // The play button reads Pause while playing and Play once paused, as the click below
        // shows.
        assertTrue(pump { act.video.isPlaying && text(R.id.btn_play) == "Pause" })
        v(R.id.btn_play).performClick()
        assertEquals("Play", text(R.id.btn_play))
        assertFalse(act.video.isPlaying)
        // One click moves the aspect button's label to Zoom.
        v(R.id.btn_aspect).performClick()
        assertEquals("Zoom", text(R.id.btn_aspect))
        v(R.id.btn_tracks).performClick()
        pump(300)
        // The one-channel WAV gives the single Audio: Mono entry, and having no subtitle tracks
        // gives Subtitles: Off.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("● Audio: Mono", "● Subtitles: Off"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        // The page is hidden under the player, and comes back when the page closes it.
        assertEquals(View.INVISIBLE, (TestKit.web(act).parent as View).visibility)
        page.close()
        pump(300)
        assertFalse(shown(R.id.player_root))
        assertEquals(View.VISIBLE, (TestKit.web(act).parent as View).visibility)
        // Closing reports which session ended, then sends back with an empty url because this
        // session was not live, unlike backHidesTheControlsThenCloses.
        assertTrue(sent("\"ev\":\"closed\",\"id\":\"s1\""))
        assertTrue(sent("__ocVideo({\"ev\":\"back\",\"url\":\"\"})"))
    }

    @Test fun aResumePointAsksFirst() {
        // 65 s is shown as 1:05 (1 × 60 + 5).
        play("url" to "${server.origin}/clip.wav", "position" to 65)
        assertTrue(shown(R.id.resume_panel))
        assertEquals("Resume from 1:05?", text(R.id.resume_text))
        // Another 300 ms with no request shows nothing is fetched while the panel waits. Loading
        // begins only after Start over.
        pump(300)
        assertEquals(0, requests("/clip.wav"))
        v(R.id.btn_startover).performClick()
        assertFalse(shown(R.id.resume_panel))
        assertTrue(pump { requests("/clip.wav") > 0 })
    }

    @Test fun anEngineErrorShowsThePanelAndRetryLoadsAgain() {
        play("url" to "${server.origin}/gone.wav", "title" to "Missing")
        assertTrue(pump { shown(R.id.error_panel) })
        // A 404 from the server becomes this refused-stream message.
        assertEquals("The server refused this stream.", text(R.id.error_text))
        // ExoPlayer is the only engine here, so there is no other one to offer.
        assertFalse(shown(R.id.btn_err_other))
        val before = requests("/gone.wav")
        // Retry hides the panel at once and fetches again. The file is still 404, so the wait
        // needs both a new request and the panel back.
        v(R.id.btn_err_retry).performClick()
        assertFalse(shown(R.id.error_panel))
        assertTrue(pump { requests("/gone.wav") > before && shown(R.id.error_panel) })
        // Close on the error panel ends the whole session, not just the panel.
        v(R.id.btn_err_close).performClick()
        assertFalse(shown(R.id.player_root))
    }

    @Test fun theEndCountsDownToNextOrCloses() {
        // With a next title, the Next button shows from the start.
        play("url" to "${server.origin}/short.wav", "next" to "Episode 2")
        assertTrue(shown(R.id.btn_next))
        // short.wav lasts one second, so the end arrives well inside the 10 s pump and brings up
        // the panel.
        assertTrue(pump(10000) { shown(R.id.next_panel) })
        assertEquals("Episode 2", text(R.id.next_title))
        // Reaching the end does not send next by itself; it comes only when the countdown runs
        // out, and the panel then hides.
        assertFalse(sent("\"ev\":\"next\""))
        assertTrue(pump(10000) { sent("\"ev\":\"next\",\"id\":\"s1\"") })
        assertFalse(shown(R.id.next_panel))
        // Without next, the end sends ended and closes the player instead.
        play("url" to "${server.origin}/short.wav")
        assertTrue(pump(10000) { sent("\"ev\":\"ended\"") })
        assertFalse(shown(R.id.player_root))
    }

    @Test fun backHidesTheControlsThenCloses() {
        // A live session shows the pill and drops the seek row.
        play("url" to "${server.origin}/clip.wav", "live" to true)
        assertTrue(shown(R.id.live_pill))
        assertFalse(shown(R.id.seek_row))
        assertTrue(shown(R.id.controls))
        // The first back only hides the controls.
        act.onBackPressedDispatcher.onBackPressed()
        assertFalse(shown(R.id.controls))
        assertTrue(shown(R.id.player_root))
        // A D-pad key while the controls are hidden only shows them.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(shown(R.id.controls))
        assertTrue(pump { act.video.isPlaying })
        // The remote's play/pause key pauses and relabels the button.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertFalse(act.video.isPlaying)
        assertEquals("Play", text(R.id.btn_play))
        // Two more backs are enough to close the player.
        act.onBackPressedDispatcher.onBackPressed()
        act.onBackPressedDispatcher.onBackPressed()
        assertFalse(shown(R.id.player_root))
        // Live goes back to the page's tile, which keeps playing it.
        assertTrue(sent(JSONObject().put("ev", "back").put("url", "${server.origin}/clip.wav").toString()))
    }

    @Test fun badSessionsOpenNothing() {
        // Text that is not JSON, a session with no url, and an ftp URL each leave the player
        // closed. None of them throws out of the bridge call.
        page.play("{not json")
        page.play("""{"title": "no url"}""")
        page.play("""{"url": "ftp://example.com/a.mp4"}""")
        pump(300)
        assertFalse(shown(R.id.player_root))
    }

    @Test fun theEngineGoesBackToThePagesLatestPlace() {
        val holder = TestKit.get<FrameLayout>(act.video, "holder")
        val wall = holder.parent as View
        // Left margin, top margin, width, height of the holder. -1 is MATCH_PARENT, so 0, 0, -1,
        // -1 means it fills its parent.
        fun box() = (holder.layoutParams as FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.topMargin, it.width, it.height) }
        TestKit.web(act).right = 960
        // This first place is superseded: after giveBack the box is the later one from window, not
        // 10, 20, 320, 180.
        act.videoWindow(10.0, 20.0, 320.0, 180.0, 960.0)
        act.video.lend("exo")
        // Placed while lent, the tile is only remembered: the borrower keeps the full screen.
        act.video.window(5, 6, 70, 80, wall.width, wall.height)
        assertEquals(listOf(0, 0, -1, -1), box())
        // giveBack(null) applies the latest remembered box, 5, 6, 70, 80.
        act.video.giveBack(null)
        assertEquals(listOf(5, 6, 70, 80), box())
    }

    @Test fun vlcIsNotOfferedWhereItDoesNotLoad() {
        // ExoPlayer is the only engine listed, and setEngine with vlc leaves exo selected.
        val engines = JSONObject(page.info()).getJSONArray("engines")
        assertEquals("""[{"id":"exo","label":"ExoPlayer"}]""", engines.toString())
        page.setEngine("vlc")
        assertEquals("exo", JSONObject(page.info()).getString("engine"))
        // Asked for VLC all the same, PageVideo plays through ExoPlayer.
        val e = act.video.lend("vlc")
        assertTrue(e is ExoEngine)
        // The engine returned by lend fetches the clip itself, as the server log shows.
        e.load("${server.origin}/clip.wav", 0, false)
        assertTrue(pump { requests("/clip.wav") > 0 })
    }
}
