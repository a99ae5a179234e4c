/*
 * Releases the given SoundPool when Compose disposes the owning DisposableEffect.
 */
package com.pellavio.app.ui.screens

import android.media.SoundPool

import androidx.compose.runtime.DisposableEffectResult

class PinballSoundPoolDisposable(
    private val soundPool: SoundPool
) : DisposableEffectResult {
    override fun dispose() = soundPool.release()
}
