/*
 * Returns a graphics layer to its GraphicsContext when the surrounding DisposableEffect is
 * disposed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.layer.GraphicsLayer

internal class GameResultLayerDisposable(
    private val graphicsContext: GraphicsContext,
    private val graphicsLayer: GraphicsLayer
) : DisposableEffectResult {
    override fun dispose() {
        graphicsContext.releaseGraphicsLayer(graphicsLayer)
    }
}
