package tv.overcast.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts an activity as a user would and shows what the screen gets: run with
 * `mvn -q test -Dtest=LookTest#main` or `-Dtest=LookTest#tv` (left out of `mvn test`). With
 * `-Dplay='{"url": …, "title": …}'` the page asks MainActivity's player to play that session first; with
 * a JSON array of sessions it plays each in turn, then closes the player.
 * Writes target/look.png and a view-tree dump in target/look.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LookTest {
    @Test fun main() = look(MainActivity::class.java)

    @Test fun tv() = look(TvActivity::class.java)

    private fun look(type: Class<out Activity>) {
        TestKit.reset()
        val act = Robolectric.buildActivity(type).setup().visible().get()
        System.getProperty("play")?.let { json ->
            val page = TestKit.bridge<NativeBridge>(act, "OvercastNative")
            val sessions = if (json.trim().startsWith("[")) org.json.JSONArray(json).let { a -> List(a.length()) { a.get(it).toString() } } else listOf(json)
            for (session in sessions) {
                page.play(session)
                TestKit.pump(3000)
                val error = act.findViewById<View>(R.id.error_panel)?.takeIf { it.visibility == View.VISIBLE }
                println("Played $session: the player shows \"${act.findViewById<android.widget.TextView>(R.id.title)?.text}\"" +
                    (error?.let { ", error panel: \"${act.findViewById<android.widget.TextView>(R.id.error_text).text}\"" } ?: ""))
            }
            if (sessions.size > 1) { page.close(); TestKit.pump(300) }
        }
        TestKit.pump(300)
        val url = shadowOf(TestKit.web(act)).lastLoadedUrl
        println("== ${type.simpleName}\nWebView loaded: $url")
        println("Served page after its rewrite:\n${TestKit.body(act, url)?.second}")
        val overlay = act.window.decorView.findViewById<View>(R.id.player_root)
        println("Player overlay: ${if (overlay?.visibility == View.VISIBLE) "shown" else "hidden"}")
        TestKit.scripts.forEach { println("Sent to the page: $it") }
        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/look.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/look.txt").writeText(dump(root, ""))
        println("Picture of the window: target/look.png; view tree: target/look.txt")
    }

    private fun dump(v: View, pad: String): String {
        val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? android.widget.TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = when (v.visibility) { View.VISIBLE -> ""; View.INVISIBLE -> " (invisible)"; else -> " (gone)" }
        val line = "$pad${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text$shown ${v.width}x${v.height}\n"
        return line + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { dump(g.getChildAt(it), "$pad  ") } } ?: "")
    }
}
