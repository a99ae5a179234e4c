/*
 * A clip built without an explicit id gets a new random UUID string, so two otherwise equal clips
 * are unequal unless the id is copied.
 */
package com.pellavio.app.ui.screens

import java.util.UUID

data class VideoAudioClip(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val artist: String?,
    val streamUrl: String,
    val totalDurationMs: Long,
    val startOffsetMs: Long = 0,
    val clipDurationMs: Long,
    val timelineStartMs: Long = 0
)
