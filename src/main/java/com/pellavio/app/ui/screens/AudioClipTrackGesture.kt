/*
 * Turns one pointer gesture on the audio clip track into a seek, an edge trim or a clip move. The
 * bar width, total length and clip list are read from State holders once per gesture, and pixels
 * map to milliseconds as x / barWidth * totalMs (for example, 1000 px and 60 000 ms put x = 250 at
 * 15 000 ms). A press within 36 px of the playhead seeks while dragging. A press within 60 px of a
 * clip edge trims that clip. A press inside a clip body moves the clip only after a long press.
 * Each drag step sends the clip index, timeline start, start offset and duration to latestUpdate.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.audioClipTrackGesture(
    latestTotalMs: State<Long>,
    latestClips: State<List<VideoAudioClip>>,
    latestPos: State<Long>,
    barWidthPx: MutableFloatState,
    latestSeekTo: State<(Long) -> Unit>,
    latestUpdate: State<(Int, Long, Long, Long) -> Unit>,
) {
    val bw = barWidthPx.floatValue
    val tMs = latestTotalMs.value
    // Returning here skips the gesture before the bar is measured or a duration is known, so later
    // divisions never use zero.
    if (bw <= 0f || tMs <= 0L) return
    val clips = latestClips.value
    val down = awaitFirstDown(requireUnconsumed = false)
    val x = down.position.x
    val playheadX = if (tMs > 0L) latestPos.value.toFloat() / tMs.toFloat() * bw else 0f
    val scrubThreshold = 36f
    // A press close to the playhead scrubs instead of editing clips.
    if (abs(x - playheadX) < scrubThreshold) {
        drag(down.id) { ch ->
            val ms = (ch.position.x / bw * tMs).toLong().coerceIn(0L, tMs)
            latestSeekTo.value(ms)
        }
        return
    }
    val edgeThreshold = 60f
    var target = -1; var isStart = false; var isBody = false
    // Edge matches overwrite any earlier match, so the last clip with a nearby edge wins. A body
    // match is taken only while nothing has matched yet.
    clips.forEachIndexed { i, clip ->
        val sx = clip.timelineStartMs.toFloat() / tMs.toFloat() * bw
        val ex = (clip.timelineStartMs + clip.clipDurationMs).toFloat() / tMs.toFloat() * bw
        when {
            abs(x - sx) < edgeThreshold -> { target = i; isStart = true; isBody = false }
            abs(x - ex) < edgeThreshold -> { target = i; isStart = false; isBody = false }
            x in sx..ex && target < 0 -> { target = i; isBody = true }
        }
    }
    if (target < 0) return
    val clip = clips[target]
    // The gesture keeps local copies of the values and adds to them on each step, because the
    // snapshot taken in clips is not refreshed during the drag.
    var localStart = clip.startOffsetMs
    var localDur = clip.clipDurationMs
    var localTimelineStart = clip.timelineStartMs
    // Dragging an edge trims the clip, keeping at least one second.
    if (!isBody) {
        drag(down.id) { ch ->
            val dMs = ((ch.position.x - ch.previousPosition.x) / bw * tMs).toLong()
            if (isStart) {
                // The lower bound stops both offsets from going below zero, and the upper bound
                // keeps 1000 ms of duration. When that range is empty, coerceIn would throw, so
                // delta is 0 instead. For example, offset 0, timeline start 5000 and duration 3000
                // allow a delta from 0 to 2000.
                val delta = if (localDur - 1000L <= maxOf(-localStart, -localTimelineStart)) 0L else dMs.coerceIn(maxOf(-localStart, -localTimelineStart), localDur - 1000L)
                localStart += delta; localDur -= delta; localTimelineStart += delta
            } else localDur = (localDur + dMs).coerceIn(1000L, maxOf(1000L, clip.totalDurationMs - localStart))
            latestUpdate.value(target, localTimelineStart, localStart, localDur)
        }
        return
    }
    // Moving a whole clip along the timeline needs a long press first.
    val longPressed = awaitLongPressOrCancellation(down.id) ?: return
    drag(longPressed.id) { ch ->
        val dMs = ((ch.position.x - ch.previousPosition.x) / bw * tMs).toLong()
        // The clip's start is kept within 0..(total − duration), so the clip never runs past the
        // timeline.
        localTimelineStart = (localTimelineStart + dMs).coerceIn(0L, maxOf(tMs - localDur, 0L))
        latestUpdate.value(target, localTimelineStart, localStart, localDur)
    }
}
