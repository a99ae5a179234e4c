/*
 * Hosts an already-built osmdroid MapView in Compose; the factory returns that same instance, so
 * the caller owns its lifecycle.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.views.MapView

@Composable
internal fun NearbyPreviewMapView(previewMap: MapView) {
    AndroidView(factory = { previewMap }, modifier = Modifier.fillMaxSize())
}
