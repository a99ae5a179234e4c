/*
 * Compose dispose result that unregisters the spark navigation message callback by setting it to
 * null when the screen leaves.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ui.MainViewModel

/** Entfernt den onSparkNavMessage-Callback beim Verlassen des Screens. */
class SparkNavMessageClear(private val viewModel: MainViewModel) : DisposableEffectResult {
    override fun dispose() { viewModel.castDiscoveryManager.setOnSparkNavMessage(null) }
}
