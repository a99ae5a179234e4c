/*
 * Releases an ExoPlayer when its Compose effect is disposed, so it cannot be used after disposal.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// DisposableEffectResult for player release cleanup
class SparksPageReleasePlayerDisposable(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // The player must be non-null here, unlike the audio variant.
        player.release()
    }
}
