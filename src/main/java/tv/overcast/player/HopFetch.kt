/*
 * Serves same-origin GET requests for /thumb/ paths on behalf of a WebView by fetching them with
 * HttpURLConnection and following up to five redirects by hand, so the status and bytes of the
 * final hop are returned. thumb filters the request, fetch walks the hops, and answer wraps every
 * outcome into a response with a 60 s cache and an open CORS header. Exceptions and a redirect
 * without a Location header become 502, and running out of hops becomes 508.
 */
package tv.overcast.player

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Follows redirects for the WebView's thumbnail requests. WebResourceResponse
 * can't carry a 3xx, so the bytes of the final hop are returned instead.
 * Every answer carries a 60 s cache-control.
 */
object HopFetch {
    private const val MAX_HOPS = 5
    private const val TIMEOUT_MS = 8000

    /** Builds a response for same-origin GETs of /thumb/ URLs; null leaves the request to the WebView. */
    fun thumb(request: WebResourceRequest, origin: String): WebResourceResponse? {
        val url = request.url
        // Non-GET methods or an empty origin fall through to the WebView's own loading.
        if (request.method != "GET" || origin.isEmpty()) return null
        val path = url.path ?: return null
        if (!path.startsWith("/thumb/")) return null
        val base = Uri.parse(origin)
        if (url.scheme != base.scheme || url.host != base.host || url.port != base.port) {
            return null
        }
        return try {
            fetch(url.toString(), request.requestHeaders["User-Agent"])
        } catch (e: Exception) {
            // Any exception from fetch, such as a malformed URL, a timeout or an I/O error,
            // becomes an empty 502 instead of propagating to the WebView.
            answer(502, null, ByteArray(0))
        }
    }

    private fun fetch(start: String, agent: String?): WebResourceResponse {
        var current = URL(start)
        repeat(MAX_HOPS) {
            val connection = current.openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                agent?.let { connection.setRequestProperty("User-Agent", it) }
                val code = connection.responseCode
                if (code in 300..399) {
                    val location = connection.getHeaderField("Location")
                        ?: return answer(502, null, ByteArray(0))
                    current = URL(current, location)
                    return@repeat
                }
                // For 4xx and 5xx the body comes from errorStream, which may be null and then
                // yields an empty body.
                val stream = if (code >= 400) {
                    connection.errorStream
                } else {
                    connection.inputStream
                }
                val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
                return answer(code, connection.contentType, bytes)
            } finally {
                connection.disconnect()
            }
        }
        // Reached only when all five attempts answered with a redirect.
        return answer(508, null, ByteArray(0))
    }

    private fun answer(code: Int, type: String?, body: ByteArray): WebResourceResponse {
        // Drops parameters, so "image/png; charset=x" gives "image/png"; a missing or blank type
        // falls back to image/jpeg.
        val mime = type?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() } ?: "image/jpeg"
        val ok = code in 200..299
        return WebResourceResponse(
            mime,
            null,
            code,
            if (ok) "OK" else "Error",
            mapOf(
                "Cache-Control" to "max-age=60",
                "Access-Control-Allow-Origin" to "*",
            ),
            ByteArrayInputStream(body),
        )
    }
}
