/*
 * Compose disposal result that releases the sound pool once its effect is disposed.
 */
package com.pellavio.app.ui.screens

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

class SoundPoolDisposer(
    private val soundPool: SoundPool
) : DisposableEffectResult {
    override fun dispose() {
        soundPool.release()
    }
}
