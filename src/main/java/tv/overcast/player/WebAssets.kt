package tv.overcast.player

import android.content.res.AssetManager
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File

/**
 * Serves the app's web pages under one fixed local origin: from the OTA version in use
 * ([snapshotDir]) or else from the assets folder [app]. Every HTML page gets the current server
 * origin written in as a meta tag and is then passed through [transform].
 */
class WebAssets(
    private val assetMgr: AssetManager,
    private val app: String = "tv",
    private val snapshotDir: File?,
    private val serverOrigin: () -> String,
    private val transform: (String) -> String,
) {
    /** The response for a local [url]; null for any other URL, which the WebView or HopFetch takes. */
    fun serve(url: String): WebResourceResponse? {
        if (!isLocal(url)) return null
        val path = Uri.parse(url).path.orEmpty().trimStart('/').ifEmpty { "index.html" }
        val bytes = read(path)
            ?: return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        val mime = MIME[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
        val body = if (mime != "text/html") bytes else transform(
            String(bytes).replaceFirst("<head>",
                "<head>\n<meta name=\"overcast-server\" content=\"${TextUtils.htmlEncode(serverOrigin())}\">")
        ).toByteArray()
        return WebResourceResponse(mime, if (mime.startsWith("text/")) "utf-8" else null, ByteArrayInputStream(body))
    }

    private fun read(path: String): ByteArray? = try {
        val dir = snapshotDir
        if (dir != null) File(dir, path).takeIf { it.isFile }?.readBytes()
        else assetMgr.open("$app/$path").use { it.readBytes() }
    } catch (_: java.io.IOException) {
        null
    }

    companion object {
        private const val ORIGIN = "https://overcast.local"
        private val MIME = mapOf(
            "html" to "text/html", "htm" to "text/html", "js" to "text/javascript", "css" to "text/css",
            "json" to "application/json", "svg" to "image/svg+xml", "png" to "image/png", "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp", "woff" to "font/woff",
            "woff2" to "font/woff2", "ttf" to "font/ttf",
        )

        fun isLocal(url: String): Boolean = url == ORIGIN || url.startsWith("$ORIGIN/")

        /** The home page, told the server origin when there is one. */
        fun home(server: String): String =
            "$ORIGIN/index.html" + if (server.isEmpty()) "" else "?server=" + Uri.encode(server)
    }
}
