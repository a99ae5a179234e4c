/*
 * Holds one call member's id, display name, image URL and nullable WebRTC video track.
 */
package com.pellavio.app.ui

import org.webrtc.VideoTrack

data class CallParticipant(
    val userId: String,
    val videoTrack: VideoTrack?,
    val username: String,
    val imageUrl: String?,
)
