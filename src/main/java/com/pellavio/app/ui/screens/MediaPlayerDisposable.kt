/*
 * Wraps a MediaPlayer as a Compose disposable effect result, so that ending the effect releases
 * the player.
 */
package com.pellavio.app.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

class MediaPlayerDisposable(private val mediaPlayer: MediaPlayer) : DisposableEffectResult {
    override fun dispose() {
        mediaPlayer.release()
    }
}
