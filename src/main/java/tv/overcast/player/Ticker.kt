package tv.overcast.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Mechanical keypress ticks synthesised as PCM and played through an AudioTrack. */
class Ticker {
    private val rate = 48000
    /**
     * 32 ms of sound plus 8 ms of silence is 1920 samples at 48 kHz, a 3840-byte buffer.
     */
    private val tap = track(synth(0.032, 0.025, 0.060)) // 32 ms click
    private val held = track(synth(0.012, 0.010, 0.045)) // 12 ms click
    private val thread = HandlerThread("ticker").apply { start() }
    private val handler = Handler(thread.looper)

    fun tick(isHeld: Boolean) {
        // A track that failed to build is null, and its ticks are skipped.
        val t = (if (isHeld) held else tap) ?: return
        // All track calls run in posting order on one background thread.
        handler.post {
            try {
                // Rewinds the static buffer, so a new tick restarts from the beginning even while
                // the last one is playing.
                t.stop()
                t.reloadStaticData()
                t.play()
            } catch (_: Exception) {
                // Best-effort: failures to play the tick are ignored.
            }
        }
    }

    fun release() {
        // Uses the same handler, so pending ticks run before the tracks are released.
        handler.post {
            tap?.release()
            held?.release()
            thread.quitSafely()
        }
    }

    /** Mechanical key tick: a 2 ms crisp leading edge then an exponential decay,
     *  followed by 8 ms of silence. Pitch falls from 3200 Hz to 1800 Hz; mono. */
    private fun synth(end: Double, ramp: Double, peak: Double): ShortArray {
        val n = ((end + 0.008) * rate).toInt()
        val buf = ShortArray(n)
        var ph = 0.0
        for (i in 0 until n) {
            val t = i / rate.toDouble()
            // 3200 * 0.5625 = 1800 Hz at t = ramp, then held.
            val f = 3200.0 * 0.5625.pow(min(t / ramp, 1.0)) // downward pitch sweep over `ramp` seconds
            val env = when {
                t < 0.002 -> 1e-4 * (peak / 1e-4).pow(t / 0.002) // 2 ms crisp leading edge
                // Reaches 1e-4 of full scale exactly at t = end.
                t < end -> peak * (1e-4 / peak).pow((t - 0.002) / (end - 0.002))
                else -> 0.0
            }
            buf[i] = (env * sin(ph) * Short.MAX_VALUE).toInt().toShort()
            // Accumulating phase keeps the wave continuous while the frequency sweeps.
            ph += 2.0 * Math.PI * f / rate
        }
        return buf
    }

    private fun track(pcm: ShortArray): AudioTrack? = try {
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY) }
            .build()
            .also { it.write(pcm, 0, pcm.size) }
    } catch (_: Exception) {
        null
    }
}
