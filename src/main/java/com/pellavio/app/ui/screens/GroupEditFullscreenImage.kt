/*
 * Shows the image at fsEditImg full screen on black, with pinch-zoom, pan and a top-right button
 * that clears fullscreenImageUrl. Zoom and offset live in remembered state that the transform
 * callback writes and the graphics layer reads, so gestures drive the image's scale and
 * translation directly. Panning is accepted only while zoomed in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Scale

@Composable
internal fun GroupEditFullscreenImage(fsEditImg: String, fullscreenImageUrl: MutableState<String?>) {
    HdrWindowEffect()
    // Gesture state starts at 1x with no offset and lives only as long as this composable stays in
    // composition.
    var fsZoom   by remember { mutableStateOf(1f) }
    var fsOffset by remember { mutableStateOf(Offset.Zero) }
    // Zoom is clamped to 1x..6x; the image snaps back to center once fully zoomed out
    val fsTransformState = rememberTransformableState { zoomChange, panChange, _ ->
        fsZoom   = (fsZoom * zoomChange).coerceIn(1f, 6f)
        // Pan deltas are amplified 2.5x; at 1x the offset resets, e.g. pinching 1.2x by 0.5 clamps
        // zoom to 1 and recentres the image.
        fsOffset = if (fsZoom > 1f) fsOffset + panChange * 2.5f else Offset.Zero
    }
    val ctx = LocalContext.current
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The request caps decoding to a 2048 by 2048 box scaled to fit, so large images are
        // downsampled before display.
        Image(
            painter = rememberAsyncImagePainter(
                ImageRequest.Builder(ctx).data(fsEditImg).size(2048,2048).scale(Scale.FIT).build()
            ),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
                .graphicsLayer { scaleX=fsZoom; scaleY=fsZoom; translationX=fsOffset.x; translationY=fsOffset.y }
                .transformable(state = fsTransformState, canPan = { fsZoom > 1f })
        )
        // Setting the caller-held URL to null is how this screen signals that it should be
        // dismissed.
        IconButton(
            onClick  = { fullscreenImageUrl.value = null },
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
            content  = chatScreenLambda196
        )
    }
}
