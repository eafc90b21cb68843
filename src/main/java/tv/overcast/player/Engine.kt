package tv.overcast.player

import android.view.View

/**
 * Engine: the common interface through which the app plays a stream, whichever
 * player library is behind it.
 */
interface Engine {

    interface Listener {
        fun onPlayingChanged(playing: Boolean)
        fun onBuffering(buffering: Boolean)
        fun onError(message: String)
        fun onEnded()
    }

    var listener: Listener?

    /** The view that shows this engine's video. */
    val view: View

    fun surfaceOutput(on: Boolean) {}

    /** Points the player at [url], starting at [startMs]. */
    fun load(url: String, startMs: Long, live: Boolean, p2p: Boolean = false)

    fun play()
    fun pause()

    /** Stops playback; by default this just pauses. */
    fun stop() = pause()

    val isPlaying: Boolean
    fun seekTo(ms: Long)

    val position: Long
    val duration: Long

    var muted: Boolean

    /** True = fill the screen; false = fit. */
    fun setFill(fill: Boolean)

    /** The display mode: [Engine.SCALE_FIT] | [Engine.SCALE_ZOOM] | [Engine.SCALE_STRETCH].
     *  By default zoom fills and the other modes fit. */
    fun setScale(mode: Int) = setFill(mode == SCALE_ZOOM)

    /** Subtitle text size, as a multiplier of the default (1f). */
    fun textScale(f: Float) {}

    /** Decoded dimensions {w,h}; 0s by default. */
    val videoSize: Pair<Int, Int> get() = 0 to 0

    /** Snapshot of the embedded audio tracks. */
    fun audioTracks(): List<Track>
    /** Selects the audio track with the given [Track.id]. */
    fun selectAudio(id: String)

    /** Snapshot of the embedded text tracks. */
    fun textTracks(): List<Track>
    /** Selects the text track with the given [Track.id]. */
    fun selectText(id: String?)

    fun release()

    /**
     * A selectable track: [id] is what [selectAudio] or [selectText] takes.
     */
    data class Track(val id: String, val label: String, val selected: Boolean, val lang: String = "")

    companion object {
        const val EXO = "exo"
        const val VLC = "vlc"
        const val SCALE_FIT = 0
        const val SCALE_ZOOM = 1
        const val SCALE_STRETCH = 2

        const val START_TIMEOUT_MS = 20000L

        /** Display names keyed by engine id. */
        val NAMES = linkedMapOf(EXO to "ExoPlayer", VLC to "VLC")
    }
}
