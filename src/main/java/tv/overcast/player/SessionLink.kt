/*
 * Identifies HLS and /delivery/ session URLs, resolves one redirect hop, and ends sessions with a
 * DELETE. All network calls run on a shared cached thread pool. resolve hands its result back on
 * the main looper, while end runs in the background and only logs. Logged URLs pass through path,
 * which drops the query and host.
 */
package tv.overcast.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SessionLink {
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    private const val TAG = "SessionLink"

    private fun path(u: String) = u.substringBefore('?').substringAfter("://").substringAfter('/')
        .replace(Regex("^(live|movie|series|timeshift)/[^/]+/[^/]+/"), "$1/*/*/")

    /**
     * The query is ignored, so "x.M3U8?t=1" counts as HLS.
     */
    fun isHls(url: String) = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
    /** HLS URL under /delivery/, treated as a session that is ended explicitly. */
    fun isSession(url: String) = "/delivery/" in url && isHls(url)

    /** Resolves a single redirect's Location against url without following it; falls back to url. */
    fun resolve(url: String, userAgent: String, then: (String) -> Unit) {
        pool.execute {
            val next = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.instanceFollowRedirects = false
                c.connectTimeout = 8000
                c.readTimeout = 8000
                c.setRequestProperty("User-Agent", userAgent)
                val status = c.responseCode
                val location = c.getHeaderField("Location")
                c.disconnect()
                // A relative Location is resolved against url; a non-3xx status or a missing
                // Location keeps url.
                if (status in 300..399 && !location.isNullOrEmpty()) URL(URL(url), location).toString() else url
            } catch (_: Exception) {
                // Any failure falls back to url, so the callback still runs.
                url
            }
            Log.i(TAG, "resolved ${path(url)} -> ${path(next)}")
            main.post { then(next) }
        }
    }

    /** Sends a DELETE for a session URL in the background. */
    fun end(link: String?, userAgent: String) {
        // Null or non-session links return at once with no network call.
        if (link == null || !isSession(link)) return
        pool.execute {
            try {
                val c = URL(link).openConnection() as HttpURLConnection
                c.requestMethod = "DELETE"
                c.instanceFollowRedirects = false
                c.connectTimeout = 5000
                c.readTimeout = 5000
                c.setRequestProperty("User-Agent", userAgent)
                val status = c.responseCode
                c.disconnect()
                Log.i(TAG, "ended ${path(link)} $status")
            } catch (e: Exception) {
                Log.i(TAG, "end failed ${path(link)} $e")
            }
        }
    }
}
