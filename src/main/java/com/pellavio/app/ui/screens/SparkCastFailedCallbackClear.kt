package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ui.MainViewModel

/** Entfernt beim Verlassen des Screens den Callback fuer fehlgeschlagene Cast-Sessions. */
class SparkCastFailedCallbackClear(private val viewModel: MainViewModel) : DisposableEffectResult {
    /**
     * Passing null detaches this screen's handler, so it is not called after leaving.
     */
    override fun dispose() { viewModel.castDiscoveryManager.setOnCastSessionStartFailed(null) }
}
