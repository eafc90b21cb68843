package tv.overcast.player

import android.content.Context
import android.net.Uri
import android.view.View
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/** Whether libVLC's native code loads here; asked once. */
fun vlcAvailable(ctx: Context): Boolean = synchronized(VlcEngine) {
    VlcEngine.loads ?: try {
        // LibVLC.loadLibraries() ends the process when a library is missing, so the same libraries
        // are tried here first, where a failure is only an answer.
        listOf("c++_shared", "vlc", "vlcjni").forEach(System::loadLibrary)
        true
    } catch (e: Throwable) {
        false
    }.also { VlcEngine.loads = it }
}

/** [Engine] backed by libVLC. [background] puts the video on a SurfaceView behind the page, else
 * on a TextureView. */
class VlcEngine(
    ctx: Context,
    private val userAgent: String,
    private val background: Boolean = false,
) : Engine {

    init {
        check(vlcAvailable(ctx)) { "libVLC does not load on this device" }
    }

    private val vlc = LibVLC(ctx, arrayListOf("--http-reconnect")).apply { setUserAgent(userAgent, userAgent) }
    private val player = MediaPlayer(vlc)
    private val layout = VLCVideoLayout(ctx)
    private var subScale = 1f

    override var listener: Engine.Listener? = null
    override val view: View get() = layout

    init {
        player.attachViews(layout, null, true, !background)
        player.setEventListener { e ->
            when (e.type) {
                MediaPlayer.Event.Buffering -> listener?.onBuffering(e.buffering < 100f)
                MediaPlayer.Event.Playing -> { listener?.onBuffering(false); listener?.onPlayingChanged(true) }
                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> listener?.onPlayingChanged(false)
                MediaPlayer.Event.EndReached -> listener?.onEnded()
                MediaPlayer.Event.EncounteredError -> listener?.onError("This stream could not be played.")
            }
        }
    }

    override fun load(url: String, startMs: Long, live: Boolean, p2p: Boolean) {
        Media(vlc, Uri.parse(url)).also { m ->
            m.setHWDecoderEnabled(true, false)
            m.addOption(":http-user-agent=$userAgent")
            m.addOption(":sub-text-scale=${(subScale * 100).toInt()}")
            if (startMs > 0) m.addOption(":start-time=${startMs / 1000.0}")
            player.media = m
            m.release()
        }
        player.play()
    }

    override fun play() = player.play()
    override fun pause() = player.pause()
    override fun stop() = player.stop()
    override val isPlaying: Boolean get() = player.isPlaying
    override fun seekTo(ms: Long) { player.setTime(ms.coerceAtLeast(0L)) }
    override val position: Long get() = player.time.coerceAtLeast(0L)
    override val duration: Long get() = player.length.coerceAtLeast(0L)
    override val videoSize: Pair<Int, Int> get() = player.currentVideoTrack?.let { it.width to it.height } ?: (0 to 0)

    override var muted: Boolean
        get() = player.volume == 0
        set(v) { player.setVolume(if (v) 0 else 100) }

    override fun setFill(fill: Boolean) = setScale(if (fill) Engine.SCALE_ZOOM else Engine.SCALE_FIT)

    override fun setScale(mode: Int) {
        player.videoScale = when (mode) {
            Engine.SCALE_ZOOM -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            Engine.SCALE_STRETCH -> MediaPlayer.ScaleType.SURFACE_FILL
            else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
        }
    }

    /** libVLC sets the subtitle size per media, so it applies from the next load. */
    override fun textScale(f: Float) { subScale = f }

    // libVLC lists a "Disable" entry with id -1 among the tracks; it is left out.
    private fun tracks(list: Array<MediaPlayer.TrackDescription>?, selected: Int): List<Engine.Track> =
        list.orEmpty().filter { it.id >= 0 }.map { Engine.Track(it.id.toString(), it.name, it.id == selected) }

    override fun audioTracks(): List<Engine.Track> = tracks(player.audioTracks, player.audioTrack)
    override fun selectAudio(id: String) { player.setAudioTrack(id.toInt()) }
    override fun textTracks(): List<Engine.Track> = tracks(player.spuTracks, player.spuTrack)
    override fun selectText(id: String?) { player.setSpuTrack(id?.toInt() ?: -1) }

    override fun release() {
        listener = null
        player.setEventListener(null)
        player.stop()
        player.detachViews()
        player.release()
        vlc.release()
    }

    companion object {
        internal var loads: Boolean? = null
    }
}
