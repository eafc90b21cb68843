package com.norrovo.p2pml.providers

import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import com.norrovo.p2pml.PlaybackInfo

/**
 * Playback provider whose position is the latest segment start time reported via
 * [noteSegment]. The position only moves forward until [resetData] is called, and the
 * playback speed is always reported as 1.
 */
class SegmentClockPlaybackProvider : PlaybackProvider {
    /**
     * Written by noteSegment and read by the suspend getters, which may run on different threads.
     */
    @Volatile
    private var position = 0.0

    /** Advances the position to [startTime] if it is later than the current one. */
    fun noteSegment(startTime: Double) {
        // Equal or earlier start times are ignored, so the position never moves backward.
        if (startTime > position) position = startTime
    }

    override suspend fun getAbsolutePlaybackPosition(
        parsedMediaPlaylist: HlsMediaPlaylist
    ): Double = position

    override suspend fun getPlaybackPositionAndSpeed(): PlaybackInfo =
        PlaybackInfo(position, 1f)

    override suspend fun resetData() {
        position = 0.0
    }
}
