/*
 * Hands the GraphicsLayer back to the GraphicsContext it came from when the DisposableEffect
 * returning this object is disposed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.layer.GraphicsLayer

class GraphicsLayerDisposer(
    private val graphicsContext: GraphicsContext,
    private val graphicsLayer: GraphicsLayer
) : DisposableEffectResult {
    override fun dispose() {
        graphicsContext.releaseGraphicsLayer(graphicsLayer)
    }
}
