package tv.overcast.player

import android.graphics.Color
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * Video playback for the TV runner, hosted in [holder]. The engine (VLC or exo) is picked from
 * [Prefs.engine] and recreated when that preference changes.
 */
class TvVideo(
    private val act: TvActivity,
    private val holder: FrameLayout,
    private val prefs: Prefs,
    private val ua: String,
) {
    private var engine: Engine? = null
    private var engineId = ""
    private var current = ""
    private var started = false
    private val main = Handler(Looper.getMainLooper())

    var muted = false
        set(v) {
            field = v
            engine?.muted = v
        }
    private var scaleMode = Engine.SCALE_FIT // applied to each newly created engine
    val isPlaying get() = engine?.isPlaying == true
    val positionMs get() = engine?.position ?: 0L
    val durationMs get() = engine?.duration ?: 0L

    private fun ensure(): Engine {
        val want = prefs.engine
        // Reuse the existing engine while the preference still matches; a changed preference drops
        // it and builds the other kind.
        engine?.let { if (want == engineId) return it }
        engine?.let { holder.removeView(it.view); it.release() }
        val e: Engine = if (want == Engine.VLC) VlcEngine(act, ua) else ExoEngine(act, ua)
        engineId = want
        // Index 0 keeps the engine view beneath any other children of the holder.
        holder.addView(e.view, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Keep the engine view invisible until playback has actually started.
        e.view.alpha = 0f
        // A fresh engine inherits the current mute and scale state, so a switch loses neither.
        e.muted = muted
        e.setScale(scaleMode)
        e.listener = object : Engine.Listener {
            override fun onPlayingChanged(playing: Boolean) {
                // started is reset in play() and stop(), so event 4 and the reveal happen once per
                // playback.
                if (playing && !started) {
                    started = true
                    engine?.view?.alpha = 1f
                    act.stbEvent(4)
                }
            }
            override fun onBuffering(buffering: Boolean) {}
            override fun onError(message: String) {
                act.stbEvent(5)
            }
            override fun onEnded() {
                act.stbEvent(1)
            }
        }
        engine = e
        return e
    }

    /** play(cmd) — takes the first http(s) token as the url and an optional `position:N.NN`
     *  token as the start offset in seconds. */
    fun play(cmd: String) {
        val tokens = cmd.trim().split(Regex("""\s+"""))
        // Without an http(s) token nothing changes, and the current playback continues.
        val url = tokens.firstOrNull { it.startsWith("http://") || it.startsWith("https://") }
            ?: return
        // A missing or unparseable offset starts at 0. "position:12.5" gives 12500 ms.
        val pos = tokens.firstOrNull { it.startsWith("position:") }
            ?.substringAfter(':')?.toDoubleOrNull() ?: 0.0
        // Archive URLs under /live/ are treated as not live.
        val live = url.contains("/live/") && !url.contains("/archive/")
        val e = ensure()
        current = url
        started = false
        holder.setBackgroundColor(Color.BLACK)
        holder.visibility = View.VISIBLE
        act.keepScreenOn(true)
        e.load(url, (pos * 1000).toLong(), live)
    }

    fun stop() {
        current = ""
        started = false
        engine?.let { it.stop(); it.view.alpha = 0f }
        holder.setBackgroundColor(Color.TRANSPARENT)
        act.keepScreenOn(false)
    }

    /** Creates the engine ahead of the first playback. */
    fun warm() {
        ensure()
    }

    fun pause() {
        engine?.pause()
    }

    fun resume() {
        engine?.play()
    }

    fun seekTo(ms: Long) {
        engine?.seekTo(ms)
    }

    /** Maps the box picture mode onto the engines' setScale(): 0 stretches, 2/3/4 zoom, others fit. */
    fun scale(boxMode: Int) {
        scaleMode = when (boxMode) {
            0 -> Engine.SCALE_STRETCH
            2, 3, 4 -> Engine.SCALE_ZOOM
            else -> Engine.SCALE_FIT
        }
        engine?.setScale(scaleMode)
    }

    fun audioTracks() = engine?.audioTracks().orEmpty()
    fun textTracks() = engine?.textTracks().orEmpty()
    /**
     * An out-of-range index is ignored.
     */
    fun selectAudio(i: Int) { engine?.selectAudio(audioTracks().getOrNull(i)?.id ?: return) }
    fun selectText(i: Int) {
        // A negative index turns subtitles off.
        if (i < 0) { engine?.selectText(null); return }
        engine?.selectText(textTracks().getOrNull(i)?.id ?: return)
    }

    /** Drop any video rect and restore full-screen without rounded corners. */
    fun fullScreen() {
        holder.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        round(0f)
    }

    /** Rounds the holder's corners with radius [r]. round(0) clears. */
    private fun round(r: Float) {
        if (r <= 0f) {
            holder.clipToOutline = false
            holder.outlineProvider = ViewOutlineProvider.BACKGROUND
            return
        }
        holder.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                o.setRoundRect(0, 0, v.width, v.height, r)
            }
        }
        holder.clipToOutline = true
        // Forces the new radius to apply without waiting for a layout change.
        holder.invalidateOutline()
    }

    /** Positions the video at the page rect (x, y, w, h), scaled from the page size
     *  (pageW x pageH) to the parent container. A non-positive w or h restores full-screen. */
    fun window(x: Int, y: Int, w: Int, h: Int, pageW: Int, pageH: Int) {
        // Does nothing while the holder is detached.
        val parent = holder.parent as? ViewGroup ?: return
        // coerceAtLeast(1) avoids dividing by zero. A 1920-wide parent and pageW 1280 give sx 1.5,
        // so x=100 maps to leftMargin 150 and the corner radius becomes 14.4.
        val sx = parent.width / pageW.coerceAtLeast(1).toFloat()
        val sy = parent.height / pageH.coerceAtLeast(1).toFloat()
        if (w <= 0 || h <= 0) {
            fullScreen()
        } else {
            holder.layoutParams = FrameLayout.LayoutParams((w * sx).toInt(), (h * sy).toInt()).apply {
                leftMargin = (x * sx).toInt()
                topMargin = (y * sy).toInt()
            }
            // Corner radius: 9.6 at a 1280 design width, scaled to this container.
            round(9.6f * pageW / 1280f * sx)
        }
    }

    fun release() {
        stop()
        // Detaching the listener stops late callbacks from sending events after release.
        engine?.let { it.listener = null; holder.removeView(it.view); it.release() }
        engine = null
        engineId = ""
    }
}
