package tv.overcast.player

import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.overcast.player.TestKit.body
import tv.overcast.player.TestKit.pump
import tv.overcast.player.TestKit.sent
import tv.overcast.player.TestKit.web

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var manifest = JSONObject()
    private val hold = CountDownLatch(1)
    private val server = TestKit.Server()
        .on("/ota/tv.json") { hold.await(5, TimeUnit.SECONDS); it.reply(200, manifest.toString().toByteArray(), "application/json") }
        .on("/thumb/") { x ->
            when (x.requestURI.path) {
                "/thumb/loop.jpg" -> x.reply(302, headers = arrayOf("Location" to "/thumb/loop.jpg"))
                "/thumb/1.jpg" -> x.reply(301, headers = arrayOf("Location" to "2.jpg"))
                else -> x.reply(302, headers = arrayOf("Location" to "/img/final.png"))
            }
        }
        .on("/img/final.png") { it.reply(200, "PNG!".toByteArray(), "image/png; q=1") }
        .on("/live/") { it.reply(302, headers = arrayOf("Location" to "/delivery/s${it.requestURI.path.substringAfterLast('/').substringBefore('.')}/index.m3u8")) }
        .on("/delivery/") { x ->
            if (x.requestURI.path.endsWith(".m3u8")) x.reply(if (x.requestMethod == "GET") 200 else 204, TestKit.hls(30).toByteArray(), "application/vnd.apple.mpegurl")
            else x.reply(200, TestKit.segment, "audio/aac")
        }

    @Before fun reset() = TestKit.reset()

    @After fun stop() = server.close()

    /** A launch, as in a new process. */
    private fun launch(): MainActivity {
        TestKit.set(Ota, "picked", false)
        Ota.unwatch()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun otaBase() {
        AppConfig.load(app)
        TestKit.set(AppConfig, "ota", "${server.origin}/ota")
    }

    private fun version(v: Long, text: String = "web $v") =
        File(app.filesDir, "ota/$v").apply { mkdirs() }.resolve("index.html").writeText("<html><head></head><body>$text</body></html>")

    private val ota get() = app.getSharedPreferences("ota", 0)

    @Test fun theLaunchCheckRefusesWhatIsNotASignedNewerUpdateForThisApp() {
        otaBase()
        hold.countDown()
        val refused = listOf(
            JSONObject().put("app", "tv").put("version", 2611201500L).put("sha256", "00").put("sig", "MEUCIQ=="),
            JSONObject().put("app", "tv").put("version", 2611200001L).put("sha256", "00").put("sig", "MEUCIQ=="),
            JSONObject().put("app", "phone").put("version", 2611201500L).put("sha256", "00").put("sig", "MEUCIQ=="))
        refused.forEachIndexed { i, m ->
            manifest = m
            TestKit.loads.clear()
            val act = launch()
            assertTrue(pump { TestKit.loads.isNotEmpty() })
            assertEquals(i + 1, server.log.count { it == "GET /ota/tv.json" })
            assertEquals("https://overcast.local/index.html", TestKit.loads.single())
            assertTrue(body(act, TestKit.loads.single())!!.second.contains("<h1>Overcast</h1>"))
            assertEquals(0L, ota.getLong("pending", 0))
        }
        assertFalse(server.log.any { it.contains(".zip") })
    }

    @Test fun theHomePageWaitsForTheLaunchCheck() {
        otaBase()
        manifest = JSONObject().put("app", "tv").put("version", 1L)
        val act = launch()
        pump(300)
        assertTrue(TestKit.loads.isEmpty())
        hold.countDown()
        assertTrue(pump { TestKit.loads.isNotEmpty() })
        assertTrue(shadowOf(web(act)).lastLoadedUrl.startsWith("https://overcast.local/index.html"))
    }

    @Test fun aVersionThatNeverStartsIsDroppedAndReadyKeepsOnlyTheOneInUse() {
        version(2611200950L)
        ota.edit().putLong("pending", 2611200950L).commit()
        repeat(3) {
            val act = launch()
            assertTrue(body(act, shadowOf(web(act)).lastLoadedUrl)!!.second.contains("web 2611200950"))
        }
        val act = launch()
        assertTrue(body(act, shadowOf(web(act)).lastLoadedUrl)!!.second.contains("<h1>Overcast</h1>"))
        assertFalse(File(app.filesDir, "ota/2611200950").exists())
        // ready() keeps the version in use and deletes the other version folders.
        version(2611200960L); version(2611200970L)
        ota.edit().putLong("pending", 2611200970L).commit()
        val page = TestKit.bridge<NativeBridge>(launch(), "OvercastNative")
        page.ready()
        assertFalse(File(app.filesDir, "ota/2611200960").exists())
        assertTrue(File(app.filesDir, "ota/2611200970/index.html").exists())
        assertEquals(0, ota.getInt("boots", -1))
    }

    @Test fun aStagedVersionIsAnnouncedAndApplied() {
        otaBase()
        hold.countDown()
        manifest = JSONObject().put("app", "tv").put("version", 1L).put("sha256", "00").put("sig", "MEUCIQ==")
        val act = launch()
        val page = TestKit.bridge<NativeBridge>(act, "OvercastNative")
        assertTrue(pump { TestKit.loads.isNotEmpty() })
        assertFalse(page.updateReady())
        version(2611201100L, "staged")
        ota.edit().putLong("pending", 2611201100L).commit()
        assertTrue(page.updateReady())
        // The watch's first check, a minute on, finds it waiting and tells the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(pump { sent("new Event('oc-update')") })
        page.applyUpdate()
        assertTrue(pump { TestKit.loads.size == 2 })
        assertTrue(body(act, TestKit.loads.last())!!.second.contains("staged"))
        assertFalse(page.updateReady())
    }

    @Test fun thumbnailsFollowRedirectsOnTheServerOrigin() {
        val act = launch()
        Prefs(act).server = server.origin
        val client = shadowOf(web(act)).webViewClient
        val got = client.shouldInterceptRequest(web(act), TestKit.request("${server.origin}/thumb/1.jpg"))!!
        assertEquals(listOf(200, "image/png", "max-age=60"), listOf(got.statusCode, got.mimeType, got.responseHeaders["Cache-Control"]))
        assertEquals("PNG!", got.data.readBytes().decodeToString())
        assertEquals(listOf("GET /thumb/1.jpg", "GET /thumb/2.jpg", "GET /img/final.png"), server.log.toList())
        assertEquals(508, client.shouldInterceptRequest(web(act), TestKit.request("${server.origin}/thumb/loop.jpg"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(web(act), TestKit.request("${server.origin}/img/final.png")))
        assertNull(client.shouldInterceptRequest(web(act), TestKit.request("http://localhost:1/thumb/1.jpg")))
        assertNull(client.shouldInterceptRequest(web(act), TestKit.request("${server.origin}/thumb/1.jpg", "POST")))
    }

    @Test fun liveHlsPlaysFromItsSessionLinkWhichIsEndedAfter() {
        val page = TestKit.bridge<NativeBridge>(launch(), "OvercastNative")
        page.videoPlay("${server.origin}/live/u/p/1.m3u8", "")
        assertTrue(pump(15000) { sent("__ocVideo({\"ev\":\"playing\"})") })
        assertTrue(server.log.contains("GET /delivery/s1/index.m3u8"))
        page.videoPlay("${server.origin}/live/u/p/2.m3u8", "")
        assertTrue(pump { server.log.contains("DELETE /delivery/s1/index.m3u8") && server.log.contains("GET /delivery/s2/index.m3u8") })
        page.videoStop()
        assertTrue(pump { server.log.contains("DELETE /delivery/s2/index.m3u8") })
    }

    @Test fun liveHlsGoesThroughP2POnlyWhileTheServerOffersIt() {
        val act = launch()
        val page = TestKit.bridge<NativeBridge>(act, "OvercastNative")
        fun link() = TestKit.get<P2PLink?>(TestKit.get<Engine>(act.video, "engine"), "p2pLink")
        page.setLiveFormat("p2p")
        page.videoPlay("${server.origin}/live/u/p/3.m3u8", "")
        assertTrue(pump(15000) { sent("__ocVideo({\"ev\":\"playing\"})") })
        assertNull(link())
        page.setP2P(true)
        TestKit.scripts.clear()
        page.videoPlay("${server.origin}/live/u/p/4.m3u8", "")
        assertTrue(pump(15000) { sent("__ocVideo({\"ev\":\"playing\"})") })
        assertTrue(link()!!.active)
        assertTrue(server.log.any { it.startsWith("GET /delivery/s4/seg") })
    }
}
