/*
 * Releases the media player on effect disposal; a null player is skipped.
 */
package com.pellavio.app.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

class EmojiReactionDisposable(private val player: MediaPlayer?) : DisposableEffectResult {

    override fun dispose() {
        player?.release()
    }
}
