/*
 * Wraps a P2P media loader so a player URL can be swapped for the loader's local manifest URL.
 * open starts the loader on first use through start, then either passes the local URL on at once
 * or parks one callback until the loader's ready callback runs. The loader's event listeners feed
 * the Stats counters. close resets the state, and every loader callback first checks that its
 * loader is still the current one, so a stopped or replaced loader is ignored.
 */
package tv.overcast.player

import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import com.norrovo.p2pml.CoreEventMap
import com.norrovo.p2pml.P2PMediaLoader
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * P2P media loader handle for one player. The loader starts lazily on the
 * first open on a free local port; opens made before it is ready wait for its
 * ready callback, and a loader failure falls back to the original URL.
 */
class P2PLink(
    private val ctx: Context,
    private val exo: ExoPlayer? = null,
) {
    companion object {
        private const val TAG = "P2PLink"
    }

    /**
     * Non-null from start until close; active mirrors it.
     */
    private var loader: P2PMediaLoader? = null

    private var ready = false
    /**
     * Holds only one waiting caller, so a second open before ready replaces the first callback,
     * which is then never called.
     */
    private var pending: ((String) -> Unit)? = null
    private var pendingUrl = ""

    /** Traffic and peer counters; peers reset whenever a loader starts. */
    val stats = Stats()

    /**
     * Atomics, so listener updates and reads need no locking.
     */
    class Stats {
        val http = AtomicLong()
        val p2p = AtomicLong()
        val uploaded = AtomicLong()
        val peers = AtomicInteger()
    }

    val active: Boolean get() = loader != null

    fun open(url: String, then: (String) -> Unit) {
        // With no loader, start creates one; if start returns null, the original URL goes straight
        // to then.
        val l = loader ?: start() ?: return then(url)
        if (ready) {
            then(local(l, url))
        } else {
            pending = then
            pendingUrl = url
        }
    }

    /** Stops and releases the loader. */
    fun close() {
        ready = false
        pending = null
        val l = loader ?: return
        // Clearing loader before stop makes the identity checks in start's callbacks ignore
        // anything the stopped loader still reports.
        loader = null
        try {
            l.stop()
        } catch (e: Exception) {
            Log.w(TAG, "stop: ${e.message}")
        }
    }

    private fun local(l: P2PMediaLoader, url: String): String =
        try {
            // Falls back to the original URL if the loader cannot map it.
            l.getManifestUrl(url)
        } catch (e: Exception) {
            Log.w(TAG, "manifest url: ${e.message}")
            url
        }

    private fun start(): P2PMediaLoader? {
        // Declared before construction so the callbacks can capture it and compare it with loader.
        var created: P2PMediaLoader? = null
        created = P2PMediaLoader(
            {
                if (loader === created) {
                    ready = true
                    pending?.let { cb ->
                        pending = null
                        cb(local(created!!, pendingUrl))
                    }
                }
            },
            { m ->
                Log.w(TAG, "P2P loader failed: $m")
                if (loader === created) {
                    val cb = pending
                    val u = pendingUrl
                    // The callback and URL are copied first because close clears pending; the
                    // waiting caller then gets its original URL.
                    close()
                    cb?.invoke(u)
                }
            },
            serverPort = freePort(),
            enableDebugLogs = false,
        )
        loader = created
        // Peers restart at zero for each new loader, while the byte counters keep accumulating.
        stats.peers.set(0)
        val l = created

        l.addEventListener(CoreEventMap.OnChunkDownloaded) { d ->
            if (d.downloadSource == "p2p") {
                stats.p2p.addAndGet(d.bytesLength)
            } else {
                stats.http.addAndGet(d.bytesLength)
            }
        }
        l.addEventListener(CoreEventMap.OnChunkUploaded) { d ->
            stats.uploaded.addAndGet(d.bytesLength)
        }
        l.addEventListener(CoreEventMap.OnPeerConnect) { stats.peers.incrementAndGet() }
        l.addEventListener(CoreEventMap.OnPeerClose) {
            // Clamped so a close event without a matching connect cannot drive the count below
            // zero.
            stats.peers.updateAndGet { n -> (n - 1).coerceAtLeast(0) }
        }

        try {
            if (exo != null) l.start(ctx, exo) else l.start(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "P2P loader did not start: ${e.message}")
            // A start failure closes the loader, so the check below returns null and open falls
            // back to the original URL.
            if (loader === created) close()
        }
        return if (loader === created) created else null
    }

    private fun freePort(): Int {
        // Port 0 asks the OS for any free port; the socket is closed right away so the loader can
        // bind that port.
        ServerSocket(0).use { return it.localPort }
    }
}
