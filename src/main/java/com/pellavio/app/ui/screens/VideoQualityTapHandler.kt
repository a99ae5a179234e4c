/*
 * Turns each completed tap into one call of the video-quality toggle, and ignores where the tap
 * landed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handler for tap gestures on the video quality toggle button.
 */
class VideoQualityTapHandler(
    private val onToggleVideoQuality: () -> Unit
) : PointerInputEventHandler {
    
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps handling gestures until this coroutine is cancelled, so the call
        // does not return normally.
        detectTapGestures(
            onTap = { _ ->
                onToggleVideoQuality()
            }
        )
    }
}
