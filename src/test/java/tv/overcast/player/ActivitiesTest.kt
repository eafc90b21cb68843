package tv.overcast.player

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.overcast.player.TestKit.body
import tv.overcast.player.TestKit.request
import tv.overcast.player.TestKit.web

@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    @Before fun reset() = TestKit.reset()

    @Test fun mainActivityStartsAndServesItsHomePage() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = shadowOf(web(act)).lastLoadedUrl
        assertEquals("https://overcast.local/index.html", url)
        val html = body(act, url)!!.second
        assertTrue(html, Regex("<meta name=\"viewport\" content=\"width=\\d+, user-scalable=no\">").containsMatchIn(html))
        assertTrue(html.contains("<meta name=\"overcast-server\" content=\"\">"))
        // The content keeps clear of the keyboard.
        val root = web(act).parent.parent as android.view.View
        root.dispatchApplyWindowInsets(androidx.core.view.WindowInsetsCompat.Builder()
            .setInsets(androidx.core.view.WindowInsetsCompat.Type.ime(), androidx.core.graphics.Insets.of(0, 0, 0, 300)).build().toWindowInsets())
        assertEquals(300, root.paddingBottom)
        // A branded config names the app in the page.
        TestKit.set(AppConfig, "name", "Tom & Jerry TV")
        assertTrue(body(act, url)!!.second.contains("<meta name=\"application-name\" content=\"Tom &amp; Jerry TV\">"))
    }

    @Test fun tvActivityStartsAndInjectsTheShim() {
        val act = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val url = shadowOf(web(act)).lastLoadedUrl
        assertEquals("https://overcast.local/index.html", url)
        val html = body(act, url)!!.second
        assertTrue(html.contains("<meta name=\"viewport\" content=\"width=${act.layoutWidth}, user-scalable=no\">"))
        assertTrue(html.substringBefore("</head>").contains("var gSTB = new Proxy"))
    }

    @Test fun everyResourceOfRKeepsItsNumber() {
        val ctx = RuntimeEnvironment.getApplication()
        R::class.java.declaredClasses.forEach { type ->
            type.declaredFields.forEach { f ->
                val name = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
                assertEquals("${type.simpleName}/${f.name}", f.getInt(null), ctx.resources.getIdentifier(name, type.simpleName, ctx.packageName))
            }
        }
    }

    @Test fun homeComesFromTheOtaVersionThatOtaPicked() {
        val ctx = RuntimeEnvironment.getApplication()
        val v = 2611200999L
        File(ctx.filesDir, "ota/$v").apply { mkdirs() }.resolve("index.html")
            .writeText("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>ota $v</body></html>")
        ctx.getSharedPreferences("ota", 0).edit().putLong("pending", v).commit()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val html = body(act, shadowOf(web(act)).lastLoadedUrl)!!.second
        assertTrue(html.contains("ota $v"))
        assertTrue(html.contains("user-scalable=no"))
        // A path the version lacks is not taken from the bundle.
        assertEquals(404, body(act, "https://overcast.local/nothing.js")!!.first)
        val tv = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val tvHtml = body(tv, shadowOf(web(tv)).lastLoadedUrl)!!.second
        assertTrue(tvHtml.contains("ota $v") && tvHtml.contains("var gSTB"))
    }

    @Test fun missingAndForeignUrls() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(404, body(act, "https://overcast.local/missing.css")!!.first)
        assertNull(body(act, "https://example.com/index.html"))
        val client = shadowOf(web(act)).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web(act), request("https://overcast.local/index.html?server=x")))
        assertTrue(client.shouldOverrideUrlLoading(web(act), request("https://example.com/help")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(act).nextStartedActivity.action)
        val tv = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        assertTrue(shadowOf(web(tv)).webViewClient.shouldOverrideUrlLoading(web(tv), request("https://example.com/")))
        assertNull(shadowOf(tv).nextStartedActivity)
    }
}
