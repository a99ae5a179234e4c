package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.LetheMusicTrack

/**
 * Clip picked from a LetheMusicTrack. A blank artist is passed as null, and the clip length is
 * clipDurMs.
 */
internal class TrackSelectAction(
    private val onSelect: (VideoAudioClip) -> Unit,
    private val track: LetheMusicTrack,
    private val trackTotalMs: Long,
    private val clipDurMs: Long
) : () -> Unit {
    override fun invoke() {
        onSelect(
            VideoAudioClip(
                title = track.title,
                artist = track.artist.ifBlank { null },
                streamUrl = track.audioUrl,
                totalDurationMs = trackTotalMs,
                clipDurationMs = clipDurMs
            )
        )
    }
}
