/*
 * Releases the music preview player when the disposable effect ends, then clears the shared state
 * so it no longer holds the released player.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/** Beim Verlassen des Editors den Musikvorschau-Player freigeben. */
class SparkMusicPreviewDisposable(private val sparkMusicPreviewPlayerRef: MutableState<ExoPlayer?>) : DisposableEffectResult {

    override fun dispose() {
        sparkMusicPreviewPlayerRef.value?.release()
        sparkMusicPreviewPlayerRef.value = null
    }
}
