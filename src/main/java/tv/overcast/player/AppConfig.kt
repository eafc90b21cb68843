package tv.overcast.player

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * The app's setup values, read once from assets/config.json. Values missing from the
 * file keep their defaults; an unreadable file is logged and leaves all defaults in place.
 */
object AppConfig {

    var server = ""
        private set

    var global = false
        private set

    /** URL of the redemption page. */
    var redeem = "https://portal.example/redeem"
        private set

    /** Device mnemonic, trimmed and lower-cased. */
    var mnemonic = ""
        private set

    /** Display name and code, both trimmed. */
    var name = ""
        private set
    var code = ""
        private set

    /** Base URL for OTA updates. */
    var ota = ""
        private set

    /** A key of Prefs.LIVE_FORMATS, or "" when unset or unknown. */
    var liveFormat = ""
        private set

    private var loaded = false

    fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        try {
            val root = JSONObject(ctx.assets.open("config.json").bufferedReader().use { it.readText() })
            server = root.optString("server", server)
            global = root.optBoolean("global", global)
            redeem = root.optString("redeem", redeem)
            mnemonic = root.optString("mnemonic", "").trim().lowercase()
            name = root.optString("name", "").trim()
            code = root.optString("code", "").trim()
            ota = root.optString("ota", "").trim()
            val fmt = root.optString("live_format", "")
            liveFormat = if (fmt in Prefs.LIVE_FORMATS) fmt else ""
        } catch (e: Exception) {
            Log.w("OvercastConfig", "assets/config.json: ${e.message}")
        }
    }
}
