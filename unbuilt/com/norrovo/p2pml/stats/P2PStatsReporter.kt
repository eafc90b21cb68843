package com.norrovo.p2pml.stats

import com.norrovo.p2pml.ChunkDownloadedDetails
import com.norrovo.p2pml.ChunkUploadedDetails
import com.norrovo.p2pml.CoreEventMap
import com.norrovo.p2pml.SegmentLoadDetails
import com.norrovo.p2pml.interop.EventListener
import com.norrovo.p2pml.logger.Logger
import com.norrovo.p2pml.utils.EventEmitter

import java.util.concurrent.atomic.AtomicLong

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Streams aggregated P2P byte counters to a stats collector over a WebSocket
 * opened by its own HTTP client.
 */
class P2PStatsReporter(private val eventEmitter: EventEmitter) {

    private val httpClient = OkHttpClient()
    private val p2pIn = AtomicLong(0L)
    private val p2pOut = AtomicLong(0L)

    @Volatile private var ws: WebSocket? = null
    @Volatile private var url: String? = null
    @Volatile private var connecting = false
    @Volatile private var stopped = false

    private val onChunkDownloaded: EventListener<ChunkDownloadedDetails> =
        EventListener { details ->
            if (details.downloadSource == "p2p") {
                p2pIn.addAndGet(details.bytesLength)
            }
        }

    private val onChunkUploaded: EventListener<ChunkUploadedDetails> =
        EventListener { details ->
            p2pOut.addAndGet(details.bytesLength)
        }

    // Each completed segment triggers a flush: one frame per segment.
    private val onSegmentLoaded: EventListener<SegmentLoadDetails> =
        EventListener {
            flush()
        }

    fun attach() {
        eventEmitter.addEventListener(CoreEventMap.OnChunkDownloaded, onChunkDownloaded)
        eventEmitter.addEventListener(CoreEventMap.OnChunkUploaded, onChunkUploaded)
        eventEmitter.addEventListener(CoreEventMap.OnSegmentLoaded, onSegmentLoaded)
    }

    /** Open (or re-point) the stats socket. Idempotent for the same URL. */
    @Synchronized
    fun connect(statsUrl: String) {
        // After stop() the reporter is one-shot; connect() never reopens it.
        if (stopped) return

        // Already open or opening to the same endpoint — nothing to do.
        if (statsUrl == url && (connecting || ws != null)) return

        // Endpoint changed: flush and close the old socket so its counters don't
        // bleed into the new session, and reset them.
        ws?.let {
            flush()
            it.close(1000, null)
        }
        // Bytes counted while no socket was open are discarded here too, not only the old
        // session's.
        p2pIn.set(0L)
        p2pOut.set(0L)
        url = statsUrl
        connecting = true

        val request = Request.Builder().url(statsUrl).build()
        // newWebSocket returns before the handshake, so ws is already set and blocks a second
        // connect() to the same URL.
        ws =
            httpClient.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        Logger.d(TAG, "stats socket open")
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        Logger.w(TAG, "stats socket failed: ${t.message}")
                        lost(webSocket)
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        lost(webSocket)
                    }
                },
            )
    }

    // Drop the handle when our socket dies so the next flush() doesn't send into a
    // dead socket. Identity-checked: a late close of an old socket must not null out a
    // newer one that connect() has since opened.
    @Synchronized
    private fun lost(webSocket: WebSocket) {
        if (ws !== webSocket) return
        ws = null
        connecting = false
    }

    private fun flush() {
        // With no socket the counters are not zeroed; they keep growing until a later flush or
        // connect().
        val socket = ws ?: return
        // getAndSet reads and zeroes each counter in one step, so bytes added by listener threads
        // meanwhile go into the next frame. The two counters are taken separately, not as a pair.
        val inBytes = p2pIn.getAndSet(0L)
        val outBytes = p2pOut.getAndSet(0L)
        // Skip the frame when both deltas are zero, e.g. a segment that moved no P2P bytes.
        if (inBytes != 0L || outBytes != 0L) {
            val delivered = socket.send("{\"p2pIn\":$inBytes,\"p2pOut\":$outBytes}")
            // WebSocket.send returns false when the frame was rejected (socket closing or
            // the queue is full) — the counted bytes are lost, so report the miss.
            if (!delivered) {
                Logger.w(TAG, "stats frame dropped ($inBytes in / $outBytes out)")
            }
        }
    }

    /** Flush pending deltas and close the socket. */
    fun stop() {
        if (stopped) return
        stopped = true
        eventEmitter.removeEventListener(CoreEventMap.OnChunkDownloaded, onChunkDownloaded)
        eventEmitter.removeEventListener(CoreEventMap.OnChunkUploaded, onChunkUploaded)
        eventEmitter.removeEventListener(CoreEventMap.OnSegmentLoaded, onSegmentLoaded)
        // Flush before close so the final deltas are sent ahead of the close frame.
        flush()
        ws?.close(1000, null)
        ws = null
        // This client is private to the reporter, so its threads and pooled connections are
        // released here.
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
    }

    companion object {
        private const val TAG = "P2PStatsReporter"
    }
}
