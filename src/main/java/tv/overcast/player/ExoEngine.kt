package tv.overcast.player

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import java.util.Locale

/** [Engine] backed by ExoPlayer.
 * [texture] = true adds a `TextureView` output next to the SurfaceView and
 * starts playback on it. */
@UnstableApi
class ExoEngine(
    private val ctx: Context,
    private val userAgent: String,
    private val texture: Boolean = false,
) : Engine {

    private var gen = 0
    private var link: String? = null
    override var listener: Engine.Listener? = null
    /** Set per open; a live stream that falls behind the live window jumps
     * back to the live edge instead of reporting an error. */
    private var live = false
    private var p2pLink: P2PLink? = null

    private val exo: ExoPlayer

    /** SurfaceView-backed player view; always created. */
    private val surfaceView: PlayerView
    /** TextureView-backed player view, built only when [texture] is true. */
    private val textureView: PlayerView?
    /** All PlayerViews — surfaceView first. Driven together wherever a
     * property needs to reach both (subtitle scale, resize mode). */
    private val players: List<PlayerView>
    /** Whether video currently renders to the SurfaceView. */
    private var onSurface: Boolean

    /** Root view to attach: the bare SurfaceView player, or a frame holding both views. */
    override val view: View

    init {
        // Cross-protocol redirects allow http↔https hops. Connect and read give up after 15 s and
        // 20 s.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
        // Decoder fallback on; extension decoders are used when present.
        val renderers = DefaultRenderersFactory(ctx)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        exo = ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, httpFactory)))
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        /* minBufferMs = */ 15_000,
                        /* maxBufferMs = */ 50_000,
                        /* bufferForPlaybackMs = */ 2_000,
                        /* bufferForPlaybackAfterRebufferMs = */ 4_000,
                    )
                    .build()
            )
            .setAudioAttributes(audioAttrs, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Surfaces: the SurfaceView always; the TextureView only when
        // [texture] is set.
        surfaceView = PlayerView(ctx).styled()
        textureView = if (texture) {
            // PlayerView's surface type is set through an XML attribute, so this view is inflated
            // rather than constructed.
            (LayoutInflater.from(ctx).inflate(R.layout.exo_texture_view, null) as PlayerView).styled()
        } else null
        players = listOfNotNull(surfaceView, textureView)

        // With a TextureView, it starts as the output and the SurfaceView
        // stays hidden. Otherwise just the SurfaceView.
        onSurface = (textureView == null)
        view = if (textureView == null) {
            // SurfaceView-only case: attach the surface outright.
            surfaceView.also { surfaceView.player = exo }
        } else {
            FrameLayout(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                )
                isFocusable = false
                // Blocking focus keeps D-pad navigation from landing on either player view.
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // Both children declared, surfaceView GONE to start.
                // onSurface flip switches them via PlayerView.switchTargetView.
                surfaceView.visibility = View.GONE
                addView(surfaceView)
                addView(textureView)
                // The TextureView holds the player first.
                textureView.player = exo
            }
        }

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> listener?.onBuffering(true)
                    Player.STATE_READY -> listener?.onBuffering(false)
                    // Ending also clears any pending buffering indicator before onEnded.
                    Player.STATE_ENDED -> { listener?.onBuffering(false); listener?.onEnded() }
                    else -> {}
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) { listener?.onPlayingChanged(isPlaying) }
            override fun onPlayerError(error: PlaybackException) {
                // Only for live streams: restarting at the default (live-edge) position and
                // re-preparing replaces the error report. Non-live streams still reach
                // listener.onError.
                if (live && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    exo.seekToDefaultPosition(); exo.prepare(); return
                }
                listener?.onError(describe(error))
            }
        })
    }

    /** The P2P delivery stats, or null when no P2P link exists. */
    val p2pStats: P2PLink.Stats? get() = p2pLink?.stats

    /** Disable video track selection; audio keeps playing. */
    fun disableVideo() {
        // No method here re-enables video; select() only re-enables the audio or text type.
        exo.trackSelectionParameters = exo.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
            .build()
    }

    private fun PlayerView.styled(): PlayerView = apply {
        useController = false
        setShutterBackgroundColor(Color.BLACK)
        setBackgroundColor(Color.BLACK)
        setKeepContentOnPlayerReset(false)
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Texture-enabled engines give every view a fixed caption style.
        if (texture) {
            subtitleView?.apply {
                setApplyEmbeddedStyles(false)
                // Embedded styles are ignored, so every stream shows white text with a black drop
                // shadow and no background or window.
                setStyle(CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK, null))
                // Base caption size; textScale multiplies this same value.
                setFractionalTextSize(0.04264f)
            }
        }
    }

    /** Swap the video output between SurfaceView (true) and TextureView
     * (false) via [PlayerView.switchTargetView]. No-op without a
     * TextureView or when already on the target surface.
     */
    override fun surfaceOutput(on: Boolean) {
        val tv = textureView ?: return
        if (on == onSurface) return
        // Updated before the views change; a repeat call with the same value returns early above.
        onSurface = on
        if (on) {
            // Keep the SurfaceView invisible while the player is idle.
            surfaceView.visibility = if (exo.playbackState == Player.STATE_IDLE) View.INVISIBLE else View.VISIBLE
            PlayerView.switchTargetView(exo, tv, surfaceView)
            // Hide the now-orphaned TextureView.
            tv.visibility = View.GONE
        } else {
            // The TextureView becomes visible before it takes over the player.
            tv.visibility = View.VISIBLE
            PlayerView.switchTargetView(exo, surfaceView, tv)
            // Hide the now-orphaned SurfaceView.
            surfaceView.visibility = View.GONE
        }
    }

    /** Map ExoPlayer failure codes to user-facing messages. */
    private fun describe(e: PlaybackException): String = when (e.errorCode) {
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "This stream was not found."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "The server refused this stream."
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Could not reach the server."
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "This device cannot decode this video."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "This file format is not supported."
        else -> "Playback failed (${e.errorCodeName})."
    }

    override fun load(url: String, startMs: Long, live: Boolean, p2p: Boolean) {
        // Un-hide the SurfaceView as soon as an open begins.
        if (onSurface && textureView != null) surfaceView.visibility = View.VISIBLE
        // Each open takes a new generation, so a resolve callback from an earlier load, stop or
        // release can tell that it is stale.
        val g = ++gen
        // The previous session link is ended before any new open. Clearing [link] keeps stop() and
        // release() from ending it a second time.
        SessionLink.end(link, userAgent)
        link = null
        // P2P is used only for live HLS.
        val useP2p = p2p && live && SessionLink.isHls(url)
        if (!useP2p) {
            // Leaving P2P: stop playback before closing the active link.
            p2pLink?.let { if (it.active) { exo.stop(); p2pLink?.close() } }
        }
        // Live HLS plays through a resolved session link.
        if (live && SessionLink.isHls(url)) {
            // The callback can arrive after a newer load, stop or release has bumped gen. In that
            // case it ends the link it received, because [link] already belongs to the newer
            // state.
            SessionLink.resolve(url, userAgent) { local ->
                if (g != gen) { SessionLink.end(local, userAgent); return@resolve }
                link = local
                if (!useP2p) start(local, startMs, true)
                else {
                    // The P2PLink is created on the first P2P open and reused by later ones. Only
                    // release() drops it.
                    val pl = p2pLink ?: P2PLink(ctx, exo).also { p2pLink = it }
                    pl.open(local) { deliveryUrl ->
                        if (g == gen) start(deliveryUrl, startMs, true, hls = true)
                    }
                }
            }
        } else start(url, startMs, live)
    }

    /** Build and prepare the media item for [url]; [hls] sets the HLS MIME
     * type on the item.
     */
    private fun start(url: String, startMs: Long, live: Boolean, hls: Boolean = SessionLink.isHls(url)) {
        // Stored per start, because the error listener reads it to decide whether falling behind
        // the live window can be recovered.
        this.live = live
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .apply { if (hls) setMimeType("application/x-mpegURL") }
            .build()
        // A negative start position is clamped to 0.
        exo.setMediaItem(mediaItem, startMs.coerceAtLeast(0L))
        exo.prepare()
        exo.playWhenReady = true
    }

    override fun play() {
        // After stop() or an error the player is idle and must be prepared again before
        // playWhenReady has any effect.
        if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
        exo.playWhenReady = true
    }
    override fun pause() { exo.playWhenReady = false }
    override fun stop() {
        // Hide the SurfaceView while nothing plays.
        if (onSurface && textureView != null) surfaceView.visibility = View.INVISIBLE
        // gen++ before the teardown: a resolve callback still in flight
        // sees the mismatch and ends its link instead of using it.
        gen++
        exo.stop()
        exo.clearMediaItems()
        SessionLink.end(link, userAgent)
        link = null
        // The P2P link is closed but kept for reuse by the next load.
        p2pLink?.close()
    }

    /**
     * A player that wants to play but is still buffering counts as playing, so callers don't
     * flicker to paused during rebuffers.
     */
    override val isPlaying: Boolean get() = exo.isPlaying || (exo.playWhenReady && exo.playbackState == Player.STATE_BUFFERING)
    override fun seekTo(ms: Long) { exo.seekTo(ms.coerceAtLeast(0L)) }
    override val position: Long get() = exo.currentPosition
    override val videoSize: Pair<Int, Int> get() = exo.videoSize.let { it.width to it.height }
    override val duration: Long get() {
        val d = exo.duration
        // C.TIME_UNSET is negative, so both unknown and live-without-duration report 0.
        return if (d == C.TIME_UNSET || d < 0) 0L else d
    }

    private fun tracks(type: Int): List<Engine.Track> {
        val out = mutableListOf<Engine.Track>()
        exo.currentTracks.groups.forEachIndexed { g, group ->
            if (group.type == type) {
                for (i in 0 until group.length) {
                    if (!group.isTrackSupported(i)) continue
                    val f = group.getTrackFormat(i)
                    // The id is "groupIndex:trackIndex" into currentTracks.groups at the moment of
                    // listing, e.g. "2:0". Unsupported tracks are skipped, so n counts only listed
                    // tracks of this type. "und" is reported as an empty language.
                    out.add(Engine.Track("$g:$i", label(f, out.size + 1), group.isTrackSelected(i), f.language.orEmpty().let { if (it == "und") "" else it }))
                }
            }
        }
        return out
    }
    private fun label(f: Format, n: Int): String {
        val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }
            ?.let { Locale.forLanguageTag(it).displayLanguage }
        val title = f.label?.takeIf { it.isNotBlank() }
        return listOfNotNull(
            title ?: lang,
            f.channelCount.takeIf { it > 0 }?.let { when (it) { 1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; else -> null } },
        ).joinToString(" · ").ifEmpty { "Track $n" }
    }
    override fun audioTracks(): List<Engine.Track> = tracks(C.TRACK_TYPE_AUDIO)
    override fun textTracks(): List<Engine.Track> = tracks(C.TRACK_TYPE_TEXT)
    private fun select(type: Int, id: String) {
        // The id must be one built by tracks(). A group index past the current groups is ignored.
        val (g, i) = id.split(':').map { it.toInt() }
        val groups = exo.currentTracks.groups
        val group = groups.getOrNull(g) ?: return
        // Re-enables the type first, so choosing a subtitle after selectText(null) turns captions
        // back on.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
            .build()
    }
    override fun selectAudio(id: String) = select(C.TRACK_TYPE_AUDIO, id)
    /**
     * 0.04264 is the base size set in styled(), as a fraction of view height. For example, f = 1.5
     * gives 0.06396. Both views are updated so a surface swap keeps the size.
     */
    override fun textScale(f: Float) = players.forEach { it.subtitleView?.setFractionalTextSize(0.04264f * f) }
    override fun selectText(id: String?) {
        // A null id turns captions off: text overrides are cleared and the text type is disabled
        // until the next select.
        if (id == null) exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        else select(C.TRACK_TYPE_TEXT, id)
    }

    override fun setFill(fill: Boolean) {
        players.forEach { it.resizeMode = if (fill) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT }
    }

    override fun setScale(mode: Int) {
        // Zoom crops to fill, stretch fills without keeping the aspect, and any other value fits with
        // letterboxing.
        val rm = when (mode) { Engine.SCALE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                               Engine.SCALE_STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                               else -> AspectRatioFrameLayout.RESIZE_MODE_FIT }
        players.forEach { it.resizeMode = rm }
    }
    /**
     * Unmuting always restores full volume (1.0), not any earlier level.
     */
    override var muted: Boolean
        get() = exo.volume == 0f
        set(v) { exo.volume = if (v) 0f else 1f }

    override fun release() {
        // The listener is cleared first so teardown fires no callbacks. gen++ makes any pending
        // resolve end its own link.
        listener = null
        gen++
        SessionLink.end(link, userAgent)
        link = null
        p2pLink?.close()
        p2pLink = null
        // Views are detached from the player before it is released.
        players.forEach { it.player = null }
        exo.release()
    }
}
