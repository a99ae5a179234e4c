package com.pellavio.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

/**
 * Wraps MediaPlayer in a [DisposableEffectResult] so DisposableEffect can
 * release the player when the Composable leaves the composition.
 */
class QuotedAudioPlayerDisposable(
    private val mediaPlayer: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Frees the player, which must not be used after this call.
        mediaPlayer.release()
    }
}
