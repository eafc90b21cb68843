package tv.overcast.player

import android.content.Context
import android.content.SharedPreferences

/** Persisted settings. */
class Prefs(ctx: Context) {
        companion object {
                // Live stream formats the page can ask for. P2P HLS is only
                // offered when the server has it.
                const val LIVE_TS = "ts"
                const val LIVE_HLS = "hls"
                const val LIVE_P2P = "p2p"
                val LIVE_FORMATS =
                        linkedMapOf(LIVE_TS to "MPEG-TS", LIVE_HLS to "HLS", LIVE_P2P to "P2P HLS")

                // How big the in-app interface is drawn: a label and the height
                // the interface is laid out at. Default is Standard.
                const val UI_DEFAULT = "standard"
                /**
                 * The linked map keeps this order for menus.
                 */
                val UI_SIZES =
                        linkedMapOf(
                                "large" to ("Large" to 600),
                                "standard" to ("Standard" to 720),
                                "small" to ("Small" to 864),
                        )

                /** Whether the server offers P2P HLS. */
                @Volatile var serverP2P = false
        }

        private val sp: SharedPreferences = ctx.getSharedPreferences("overcast", Context.MODE_PRIVATE)

        var server: String
                get() = sp.getString("server", "") ?: ""
                set(v) = sp.edit().putString("server", v).apply()

        var profiles: String
                get() = sp.getString("profiles", "[]") ?: "[]"
                set(v) = sp.edit().putString("profiles", v).apply()

        var engine: String
                get() = sp.getString("engine", Engine.EXO)?.takeIf { it in engines } ?: Engine.EXO
                set(v) {
                        // Unknown ids are ignored without any error.
                        if (v in engines) sp.edit().putString("engine", v).apply()
                }

        /** The decoders this build can actually offer — VLC only where it loads. */
        val engines: Map<String, String> =
                Engine.NAMES.filter { (id, _) -> id != Engine.VLC || vlcAvailable(ctx) }

        var liveFormat: String
                get() =
                        (sp.getString("live_format", null)?.takeIf { it in LIVE_FORMATS } ?: AppConfig.liveFormat)
                set(v) {
                        if (v in LIVE_FORMATS) sp.edit().putString("live_format", v).apply()
                }

        /** The live format to use now: P2P falls back to HLS when the server
         * doesn't offer it. */
        val liveFormatNow: String
                get() {
                        val f = liveFormat
                        // Only the reading changes; a stored P2P choice is kept for when the
                        // server offers it again.
                        return if (f == LIVE_P2P && !serverP2P) LIVE_HLS else f
                }

        /**
         * The live URL to play: the TS one when that format is chosen and a TS
         * URL exists, otherwise the HLS one.
         */
        fun liveUrl(hls: String, ts: String): String =
                if (liveFormatNow == LIVE_TS && ts.isNotEmpty()) ts else hls

        /**
         * Formats to offer in the menu; P2P only when the server offers it.
         */
        val liveFormats: Map<String, String>
                get() = LIVE_FORMATS.filterKeys { it != LIVE_P2P || serverP2P }

        var uiSize: String
                get() = sp.getString("ui_size", UI_DEFAULT)?.takeIf { it in UI_SIZES } ?: UI_DEFAULT
                set(v) {
                        if (v in UI_SIZES) sp.edit().putString("ui_size", v).apply()
                }

        /** Height the interface is laid out at for the chosen size. */
        val uiHeight: Int
                get() = UI_SIZES.getValue(uiSize).second
}
