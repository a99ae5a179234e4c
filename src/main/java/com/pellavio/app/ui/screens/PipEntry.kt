package com.pellavio.app.ui.screens

import org.webrtc.VideoTrack

/** Eine PiP-Kachel: lokales oder entferntes Video eines Teilnehmers. */
data class PipEntry(
    val id: String,
    val track: VideoTrack?,
    val isLocal: Boolean,
    val imageUrl: String?,
    val name: String
)
