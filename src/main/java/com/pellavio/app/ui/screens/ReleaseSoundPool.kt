/*
 * Releases the given SoundPool when Compose disposes the effect that returned this result.
 */
package com.pellavio.app.ui.screens

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

internal class ReleaseSoundPool(private val soundPool: SoundPool) : DisposableEffectResult {
    override fun dispose() {
        soundPool.release()
    }
}
