package com.pellavio.app.ui.screens

import com.pellavio.app.data.network.AudiusTrack

internal class AudiusSelectAction(
    private val onSelect: (VideoAudioClip) -> Unit,
    private val track: AudiusTrack,
    private val streamUrl: String,
    private val durationMs: Long,
    private val clipDurMs: Long
) : () -> Unit {
    override fun invoke() {
        // durationMs is raised to at least clipDurMs, so the clip never exceeds the total. A missing
        // user gives a null artist.
        onSelect(
            VideoAudioClip(
                title = track.title,
                artist = track.user?.name,
                streamUrl = streamUrl,
                totalDurationMs = maxOf(durationMs, clipDurMs),
                clipDurationMs = clipDurMs
            )
        )
    }
}
