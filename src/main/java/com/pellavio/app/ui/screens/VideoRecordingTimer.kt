/*
 * While recording lasts, counts seconds from zero through the caller's getter and setter, and in
 * circle mode stops and sends at 60 seconds.
 */
package com.pellavio.app.ui.screens

import kotlinx.coroutines.delay

/** Recording timer: increment duration every second, auto-send in circle mode after 60s. */
private suspend fun VideoRecordingTimer(
    isVideoRecordingGet: () -> Boolean,
    videoRecordingDurationSecSet: (Int) -> Unit,
    videoRecordingDurationSecGet: () -> Int,
    circleVideoModeGet: () -> Boolean,
    stopVideoAndSend: () -> Unit
) {
    if (!isVideoRecordingGet()) return
    videoRecordingDurationSecSet(0)
    while (isVideoRecordingGet()) {
        delay(1000)
        videoRecordingDurationSecSet(videoRecordingDurationSecGet() + 1)
        // Re-reads the count just set, so the tick that raises 59 to 60 triggers the send.
        if (circleVideoModeGet() && videoRecordingDurationSecGet() >= 60) {
            stopVideoAndSend()
            break
        }
        if (!isVideoRecordingGet()) break
    }
}
