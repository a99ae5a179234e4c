package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.AudioFocusManager

/** Gibt beim Verlassen des Screens den Audio-Focus ab. */
class SparkAudioFocusRelease(private val manager: AudioFocusManager?) : DisposableEffectResult {
    /**
     * A null manager skips the release without error.
     */
    override fun dispose() { manager?.abandonFocus() }
}
