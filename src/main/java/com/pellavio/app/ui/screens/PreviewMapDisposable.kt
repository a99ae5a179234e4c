/*
 * Disposal result that pauses and then detaches an osmdroid MapView when its Compose effect leaves
 * composition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

private class PreviewMapDisposable(
    private val previewMap: MapView
) : DisposableEffectResult {
    override fun dispose() {
        previewMap.onPause()
        previewMap.onDetach()
    }
}
