package tv.overcast.player

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Redeem {
    /** POSTs the digits of the code to the redemption endpoint and returns the
     *  status and body; on any failure returns 0 and an empty body. */
    fun post(code: String, ua: String): Pair<Int, String> {
        // Only digits are sent, so "12-34 56" posts as code=123456 and the form body needs no
        // URL-encoding.
        val digits = code.filter(Char::isDigit)
        try {
            val c = URL(AppConfig.redeem).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 15000
            c.readTimeout = 20000
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.setRequestProperty("User-Agent", ua)
            c.outputStream.use { it.write("code=$digits".toByteArray()) }
            val status = c.responseCode
            // Non-2xx replies carry their body on errorStream, which may be null; that gives an
            // empty body.
            val stream = if (status in 200..299) c.inputStream else c.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            c.disconnect()
            return status to body
        } catch (_: Exception) {
            // Status 0 marks a transport failure and is never a real HTTP status.
            return 0 to ""
        }
    }

    /** Packs status and body into a JSON string. */
    fun arg(status: Int, body: String): String =
        JSONObject().put("status", status).put("body", body).toString()
}
