package com.pellavio.app.ui.screens

/** Camera lens of a live stream. */
enum class LensMode { FRONT, BACK }

/** Video size and bitrate of a live stream, as the encoder is prepared with them. */
enum class QualityPreset(val width: Int, val height: Int, val videoBitrate: Int) {
    LOW(854, 480, 1_200_000),
    STANDARD(1280, 720, 2_500_000),
    HIGH(1920, 1080, 4_500_000),
}

/** Effect applied to the streamer's microphone. */
enum class VoiceEffect { NONE }
