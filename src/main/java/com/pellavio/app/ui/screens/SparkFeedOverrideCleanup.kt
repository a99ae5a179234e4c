package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ui.MainViewModel

/** Bereinigt beim Verlassen des Screens den Sparks-Feed-Override und synthetische Sparks. */
class SparkFeedOverrideCleanup(private val viewModel: MainViewModel) : DisposableEffectResult {
    /**
     * Both calls run whenever the effect leaves composition or its keys change.
     */
    override fun dispose() {
        viewModel.setSparkFeedOverride(null)
        viewModel.clearSyntheticSparks()
    }
}
