package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Stellt die Systembars beim Verlassen des Fullscreens wieder her. */
class SparkSystemBarsRestore(private val controller: WindowInsetsControllerCompat?) : DisposableEffectResult {
    /**
     * Shows all system bars, not only those hidden; a null controller does nothing.
     */
    override fun dispose() { controller?.show(WindowInsetsCompat.Type.systemBars()) }
}
