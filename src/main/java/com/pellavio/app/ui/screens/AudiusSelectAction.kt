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
        // durationMs is raised to at least clipDurMs, so trimEndMs never exceeds it. A missing
        // user gives a null artist.
        onSelect(
            VideoAudioClip(
                title = track.title,
                artist = track.user?.name,
                streamUrl = streamUrl,
                durationMs = maxOf(durationMs, clipDurMs),
                trimEndMs = clipDurMs
            )
        )
    }
}
