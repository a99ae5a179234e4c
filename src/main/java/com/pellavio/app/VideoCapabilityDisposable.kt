/*
 * Releases the VideoCapabilityMonitor through cleanup when Compose disposes the effect that
 * returned this handle.
 */
package com.pellavio.app

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ui.screens.VideoCapabilityMonitor

/**
 * 视频能力清理句柄
 */
class VideoCapabilityDisposable(
    private val videoCapabilityMonitor: VideoCapabilityMonitor
) : DisposableEffectResult {
    override fun dispose() {
        videoCapabilityMonitor.cleanup()
    }
}
