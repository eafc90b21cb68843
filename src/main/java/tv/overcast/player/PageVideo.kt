package tv.overcast.player

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * The player the page uses.
 *
 * One engine sits in a holder over the page. The page never sees the engine,
 * only moves it: place and size it to a rect, play a stream, pause/resume, stop.
 * The engine can also be lent out and given back.
 */
class PageVideo(
        private val ctx: Context,
        private val holder: FrameLayout,
        private val prefs: Prefs,
        private val ua: String,
        private val host: Host,
        private val exoTexture: Boolean = true,
) {
    interface Host {
        fun stbEvent(code: Int)
        fun keepScreenOn(on: Boolean)
        fun buffering(on: Boolean) {}
    }

    private var engine: Engine? = null
    var engineId = ""
        private set

    var current: String = ""
        private set
    private var started = false
    var muted = false
        // While lent the engine is someone else's, so muting is left alone.
        set(v) {
            field = v
            if (!lent) engine?.muted = v
        }
    private var scaleMode = Engine.SCALE_FIT

    private val main = Handler(Looper.getMainLooper())
    // Gives up on a stream that hasn't started playing within STALL_MS.
    private val startWatch =
            Runnable {
                if (started || current.isEmpty()) return@Runnable
                Log.w("PageVideo", "no playback after ${STALL_MS} ms ($engineId)")
                stop()
                host.stbEvent(STB_STREAM_ERROR)
            }

    /**
     * Reuses the engine only when its id matches. Otherwise the old one is detached and released
     * first, and current and started are reset, because they described the old engine.
     */
    private fun ensure(want: String = prefs.engine): Engine {
        engine?.let {
            if (engineId == want) return it
        }
        engine?.let {
            holder.removeView(it.view)
            it.release()
            current = ""
            started = false
        }
        val e =
                if (want == Engine.VLC) {
                    try {
                        VlcEngine(ctx, ua, background = true)
                    } catch (e: Throwable) {
                        Log.w("PageVideo", "VLC failed to start, using ExoPlayer", e)
                        ExoEngine(ctx, ua, texture = exoTexture)
                    }
                } else {
                    ExoEngine(ctx, ua, texture = exoTexture)
                }
        engineId = want
        // Index 0 keeps the engine view below any other children of the holder.
        holder.addView(e.view, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Hidden until first frame: the shell under it stays glass.
        e.view.alpha = 0f
        e.muted = muted
        e.setScale(scaleMode)
        e.textScale(subScale)
        e.surfaceOutput(true)
        // This relies on lend() setting lent before it calls ensure().
        e.listener = if (lent) null else events
        return e.also { engine = it }
    }

    /** Create the engine ahead of time without loading anything. */
    fun warm() {
        ensure()
    }

    fun play(cmd: String) {
        val words = cmd.trim().split(Regex("\\s+"))
        val url = words.firstOrNull { it.startsWith("http://") || it.startsWith("https://") }
                ?: return
        val secs =
                words.firstOrNull { it.startsWith("position:") }
                        ?.substringAfter(':')
                        ?.toDoubleOrNull()
                        ?: 0.0
        // A "/live/" URL is live unless it is also an "/archive/" one.
        val live = url.contains("/live/") && !url.contains("/archive/")
        play(url, (secs * 1000).toLong(), live)
    }

    /**
     * Start live from scratch: drop any suspended play and pick the live URL
     * for the format chosen in settings.
     */
    fun playLive(hls: String, ts: String) {
        suspended = null
        play(prefs.liveUrl(hls, ts), 0L, true)
    }

    private fun play(url: String, positionMs: Long, live: Boolean) {
        // Lent, the engine is somebody else's; nothing is played into it.
        if (lent) return
        val e = ensure()
        current = url
        started = false
        // Black from the first load, until the first frame arrives.
        holder.setBackgroundColor(Color.BLACK)
        holder.visibility = View.VISIBLE
        host.keepScreenOn(true)
        // Clear before posting so that only one watchdog is ever pending, timed from this load.
        main.removeCallbacks(startWatch)
        main.postDelayed(startWatch, STALL_MS)
        try {
            // A load that throws is reported like any other stream error, after stop() puts the
            // holder back to transparent.
            e.load(url, positionMs, live, prefs.liveFormatNow == Prefs.LIVE_P2P)
        } catch (e: Exception) {
            Log.w("PageVideo", "load failed", e)
            stop()
            host.stbEvent(STB_STREAM_ERROR)
        }
    }

    // A play put aside by suspend(), replayed by wake().
    private var suspended: (() -> Unit)? = null

    /**
     * Put the stream down and remember it, so [wake] can start it again as live
     * from the beginning.
     */
    fun suspend() {
        if (lent || current.isEmpty()) return
        val cmd = current
        // stop() clears suspended, so the replay must be stored after it.
        stop()
        // The original position and live flag are not kept; the replay is always live from 0.
        suspended = { play(cmd, 0L, true) }
    }

    fun wake() {
        val run = suspended ?: return
        // Cleared before running, so a wake replays once at most.
        suspended = null
        run()
    }

    /**
     * Hand the engine out and take it back. While lent the engine has no page
     * listeners; on return the last window rect is applied again.
     */
    private var lent = false
    private var lastWindow: (() -> Unit)? = null

    fun lend(want: String): Engine {
        // Set first: ensure() then attaches no listener, and the watchdog cannot fire into a lent
        // engine.
        lent = true
        suspended = null
        main.removeCallbacks(startWatch)
        // A different want swaps the engine, which drops the page's current stream.
        val e = ensure(want)
        e.listener = null
        e.muted = false
        e.view.alpha = 1f
        holder.setBackgroundColor(Color.BLACK)
        // The borrower gets the holder full screen; the page's last placement is kept for giveBack.
        val keep = lastWindow
        fullScreen()
        lastWindow = keep
        return e
    }

    fun giveBack(url: String?) {
        // Cleared first, or stop() below would return without stopping.
        lent = false
        // With no engine there is nothing to restore, and the last window is not reapplied.
        val e = engine ?: return
        e.setScale(scaleMode)
        e.muted = muted
        e.listener = events
        // With a URL the engine is still playing it; without one it is stopped.
        if (url != null) {
            current = url
            // Marked as started, so no STARTED event is sent and no watchdog runs for the
            // handed-back stream.
            started = true
            host.keepScreenOn(true)
        } else {
            current = ""
            stop()
        }
        lastWindow?.invoke()
    }

    // Position and length for the seek bar, and where a jump lands.
    val positionMs: Long
        get() = engine?.position ?: 0L
    val durationMs: Long
        get() = engine?.duration ?: 0L

    fun seekTo(ms: Long) {
        engine?.seekTo(ms)
    }

    val videoSize: Pair<Int, Int>
        get() = engine?.videoSize ?: (0 to 0)

    val isPlaying: Boolean
        get() = engine?.isPlaying == true

    /**
     * Map the page's box mode onto the engine's scale mode: 0 stretches,
     * 2, 3 and 4 zoom, anything else fits.
     */
    fun scale(boxMode: Int) {
        scaleMode =
                when (boxMode) {
                    0 -> Engine.SCALE_STRETCH
                    2, 3, 4 -> Engine.SCALE_ZOOM
                    else -> Engine.SCALE_FIT
                }
        engine?.setScale(scaleMode)
    }

    fun audioTracks() = engine?.audioTracks() ?: emptyList()

    /** The engine's subtitle tracks. */
    fun textTracks() = engine?.textTracks() ?: emptyList()

    /** Pick an audio track by its index in [audioTracks]. */
    fun selectAudio(i: Int) {
        // An out-of-range index is ignored.
        val t = audioTracks().getOrNull(i) ?: return
        engine?.selectAudio(t.id)
    }

    // Subtitle size factor, applied to every new engine as well.
    var subScale = 1f
        private set

    fun textScale(f: Float) {
        subScale = f
        engine?.textScale(f)
    }

    /** Pick a subtitle track by its index in [textTracks]; -1 turns them off. */
    fun selectText(i: Int) {
        if (i < 0) {
            engine?.selectText(null)
            return
        }
        // Other negative indices also turn subtitles off; indices past the end are ignored.
        val t = textTracks().getOrNull(i) ?: return
        engine?.selectText(t.id)
    }

    fun stop() {
        // The pending wake is dropped even while lent.
        suspended = null
        // Lent, the engine belongs to the borrower and is not stopped here.
        if (lent) return
        main.removeCallbacks(startWatch)
        current = ""
        started = false
        engine?.apply {
            stop()
            // Back to invisible: it must not show through between streams.
            view.alpha = 0f
        }
        holder.setBackgroundColor(Color.TRANSPARENT)
        host.keepScreenOn(false)
    }

    fun pause() {
        if (!lent) engine?.pause()
    }

    fun resume() {
        if (!lent) engine?.play()
    }

    fun fullScreen() {
        // Nothing to replay: giveBack leaves the holder full screen, as lend() set it.
        lastWindow = null
        holder.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        round(0f)
    }

    /** Round the holder's corners at [r] px, or square them off below that. */
    private fun round(r: Float) {
        if (r <= 0f) {
            // BACKGROUND restores the default outline when there is no rounding.
            holder.clipToOutline = false
            holder.outlineProvider = ViewOutlineProvider.BACKGROUND
            return
        }
        holder.outlineProvider =
                object : ViewOutlineProvider() {
                    override fun getOutline(
                            v: View,
                            o: Outline,
                    ) {
                        o.setRoundRect(0, 0, v.width, v.height, r)
                    }
                }
        holder.clipToOutline = true
        holder.invalidateOutline()
    }

    /**
     * Map a rect in the page's own layout pixels onto the screen and put the
     * holder there.
     *
     * The scale is area.width / pageW; the offsets come from the window
     * locations of [area] and of the holder's parent.
     */
    fun windowIn(
            area: View,
            x: Double,
            y: Double,
            w: Double,
            h: Double,
            pageW: Double,
    ) {
        // Locations are read when this runs, not when windowIn is called, so a replay from
        // giveBack uses the current layout. Example: area.width 1920, pageW 1280 gives k = 1.5.
        // With x = 10.3 and w = 100, l = floor(15.45) = 15 and r = ceil(165.45) = 166, so the
        // width is 151, before the window offset a[0] - b[0] is added.
        val show = {
            val wall = holder.parent as? ViewGroup
            if (wall != null) {
                // Width only: the same factor scales both axes.
                val k = area.width / pageW.coerceAtLeast(1.0)
                val a = IntArray(2)
                val b = IntArray(2)
                area.getLocationInWindow(a)
                wall.getLocationInWindow(b)
                // Floor the top-left and ceil the bottom-right so the holder
                // covers the whole rect.
                fun dl(v: Double) = Math.floor(v * k).toInt() + a[0] - b[0]
                fun dt(v: Double) = Math.floor(v * k).toInt() + a[1] - b[1]
                val l = dl(x)
                val t = dt(y)
                val r = Math.ceil((x + w) * k).toInt() + a[0] - b[0]
                val bb = Math.ceil((y + h) * k).toInt() + a[1] - b[1]
                // Only touch the layout params when the rect changed.
                val lp = holder.layoutParams as FrameLayout.LayoutParams
                // Reassigning layoutParams would request a new layout even when nothing moved.
                if (lp.width != r - l || lp.height != bb - t || lp.leftMargin != l ||
                                lp.topMargin != t
                ) {
                    lp.width = r - l
                    lp.height = bb - t
                    lp.leftMargin = l
                    lp.topMargin = t
                    holder.layoutParams = lp
                }
            }
        }
        // Remembered so giveBack can apply it once the engine is back.
        lastWindow = show
        // While lent, the rect is only stored.
        if (!lent) show()
    }

    /** Place the holder at position (x, y) with size (w, h), given in a page
     *  of pageW x pageH; an empty size means full screen. */
    fun window(
            x: Int,
            y: Int,
            w: Int,
            h: Int,
            pageW: Int,
            pageH: Int,
    ) {
        // Remembered so giveBack can apply it once the engine is back; while lent, it is only stored.
        lastWindow = { window(x, y, w, h, pageW, pageH) }
        if (lent) return
        // Scale from the page's logical size into the holder's parent.
        val root = holder.parent as? ViewGroup ?: return
        // A zero or negative page size is treated as 1 to avoid dividing by zero.
        val sx = root.width.toFloat() / pageW.coerceAtLeast(1)
        val sy = root.height.toFloat() / pageH.coerceAtLeast(1)
        if (w > 0 && h > 0) {
            holder.layoutParams =
                    FrameLayout.LayoutParams((w * sx).toInt(), (h * sy).toInt()).apply {
                        leftMargin = (x * sx).toInt()
                        topMargin = (y * sy).toInt()
                    }
            // Corners rounded at 9.6 per 1280 of page width.
            round(9.6f * pageW / 1280f * sx)
        } else {
            fullScreen()
        }
    }

    /**
     * Drop it: stop the stream and release the engine. The next play starts a
     * fresh one.
     */
    fun release() {
        // Cleared so that stop() really stops a lent engine before it is released.
        lent = false
        stop()
        engine?.let {
            it.listener = null
            holder.removeView(it.view)
            it.release()
        }
        engine = null
        engineId = ""
    }

    private val events =
            object : Engine.Listener {
                override fun onPlayingChanged(playing: Boolean) {
                    // Only the first playing=true after a load counts. Later pauses and resumes
                    // send nothing.
                    if (playing && !started) {
                        started = true
                        main.removeCallbacks(startWatch)
                        // First frame is on: show the engine over the shell.
                        engine?.view?.alpha = 1f
                        host.stbEvent(STB_STREAM_STARTED)
                    }
                }

                override fun onEnded() {
                    host.stbEvent(STB_STREAM_ENDED)
                }

                override fun onError(message: String) {
                    // Only the watchdog is cancelled; the engine is left as it is, and the page
                    // decides what to do next.
                    main.removeCallbacks(startWatch)
                    host.stbEvent(STB_STREAM_ERROR)
                }

                override fun onBuffering(buffering: Boolean) {
                    host.buffering(buffering)
                }
            }

    companion object {
        private const val STALL_MS = 20_000L

        // Event codes passed to Host.stbEvent; a stop sends nothing.
        private const val STB_STREAM_ENDED = 1
        private const val STB_STREAM_STARTED = 4
        private const val STB_STREAM_ERROR = 5
    }
}
