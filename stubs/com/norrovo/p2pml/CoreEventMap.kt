// STAND-IN for the P2P media loader library's events (see P2PMediaLoader.kt): the events and details
// that P2PLink listens to. With no peers in the stand-in, none of them fires.
package com.norrovo.p2pml

sealed class CoreEventMap<T> {
    object OnChunkDownloaded : CoreEventMap<ChunkDownloadedDetails>()
    object OnChunkUploaded : CoreEventMap<ChunkUploadedDetails>()
    object OnPeerConnect : CoreEventMap<PeerDetails>()
    object OnPeerClose : CoreEventMap<PeerDetails>()
}

/** A chunk that arrived, from "http" or "p2p". */
data class ChunkDownloadedDetails(val bytesLength: Long, val downloadSource: String)

data class ChunkUploadedDetails(val bytesLength: Long)

data class PeerDetails(val peerId: String)
