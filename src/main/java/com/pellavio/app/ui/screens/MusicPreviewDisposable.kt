/*
 * Releases the music preview player when this composable leaves composition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Music preview player lifecycle manager.
 * Releases Exoplayer on disposal.
 */
@Composable
private fun musicPreviewDisposable(
    musicPreviewPlayerRef: MutableState<ExoPlayer?>
) {
    // The Unit key starts the effect once, so onDispose runs only on leaving composition, not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            musicPreviewPlayerRef.value?.release()
            // Clearing the reference stops later reads from getting the released player.
            musicPreviewPlayerRef.value = null
        }
    }
}
