/*
 * Recenters the preview map on the stored coordinates and replaces all its overlays with one
 * marker whose bottom-center sits on that point.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal fun updatePreviewMarker(
    previewMap: MapView,
    latState: MutableState<Double>,
    lngState: MutableState<Double>
) {
    val gp = GeoPoint(latState.value, lngState.value)
    previewMap.controller.setCenter(gp)
    // Clearing first leaves exactly one marker after repeated calls.
    previewMap.overlays.clear()
    Marker(previewMap).apply {
        position = gp
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        title = "Mein Standort"
        previewMap.overlays.add(this)
    }
    previewMap.invalidate()
}
