/*
 * Immutable camera and audio settings for a live stream; LiveStreamConfig() gives the front lens,
 * standard quality and mic gain 1.0.
 */
package com.pellavio.app.ui.screens

data class LiveStreamConfig(
    val lensMode: LensMode = LensMode.FRONT,
    val qualityPreset: QualityPreset = QualityPreset.STANDARD,
    val micGain: Float = 1.0f,
    val stereoMode: Boolean = true,
    val audioMonitoring: Boolean = false,
    val voiceEffect: VoiceEffect = VoiceEffect.NONE,
    val mirrorMode: Boolean = true,
    val focusLocked: Boolean = false
)
