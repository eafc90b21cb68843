// STAND-IN for the P2P media loader library, which can't be had here. Its real work is a WebRTC swarm
// that shares HLS segments between viewers; this stand-in delivers over plain HTTP with no peers, so
// P2PLink runs as it would with an empty swarm. Only the members that P2PLink calls exist.
package com.norrovo.p2pml

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer

class P2PMediaLoader(
    private val onReady: () -> Unit,
    onError: (String) -> Unit,
    serverPort: Int,
    enableDebugLogs: Boolean,
) {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableMapOf<CoreEventMap<*>, MutableList<(Any?) -> Unit>>()
    private var running = false

    /** Starts delivery and reports ready through onReady on the main thread. */
    fun start(ctx: Context, exo: ExoPlayer? = null) {
        running = true
        main.post { if (running) onReady() }
    }

    fun stop() {
        running = false
        listeners.clear()
    }

    /** The URL the player loads for [url]: with no peers, segments come over HTTP from [url] itself. */
    fun getManifestUrl(url: String): String = url

    @Suppress("UNCHECKED_CAST")
    fun <T> addEventListener(event: CoreEventMap<T>, listener: (T) -> Unit) {
        listeners.getOrPut(event) { mutableListOf() }.add(listener as (Any?) -> Unit)
    }
}
