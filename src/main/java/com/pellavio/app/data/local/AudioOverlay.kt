package com.pellavio.app.data.local

/**
 * A music track laid under an edited video. [startOffsetMs] and [clipDurationMs] pick the part of
 * the file (0 = from the start / to the end); [timelineStartMs] is where it begins in the video.
 */
data class AudioOverlay(
    val url: String,
    val startOffsetMs: Long = 0L,
    val clipDurationMs: Long = 0L,
    val timelineStartMs: Long = 0L,
)
