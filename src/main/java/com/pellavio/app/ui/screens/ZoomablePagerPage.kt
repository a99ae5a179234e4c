/*
 * Shows one pager page's image with pinch-zoom and pan. Gestures update the remembered scale and
 * offset, and the graphics layer draws the image using those values. An effect keyed on the
 * current page clears them when the user swipes to another page.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter
import kotlin.ranges.coerceIn

@Composable
internal fun PagerScope.ZoomablePagerPage(
    page: Int,
    pagerState: PagerState,
    urls: List<String>
) {
    val zoomScale = remember { mutableStateOf(1f) }
    val zoomOffset = remember { mutableStateOf(Offset.Zero) }
    val zoomState = rememberTransformableState { zoom, pan, _ ->
        val nextScale = (zoomScale.value * zoom).coerceIn(1f, 6f)
        zoomScale.value = nextScale
        // Pan is multiplied by 2.5, so a 10 px drag moves the image 25 px. Dropping back to scale
        // 1 recenters the image.
        zoomOffset.value = if (nextScale > 1f) zoomOffset.value + (pan * 2.5f) else Offset.Zero
    }

    LaunchedEffect(pagerState.currentPage) { resetZoomIfPageChanged(pagerState, page, zoomScale, zoomOffset) }

    // Panning is enabled only while zoomed in, so at scale 1 single-finger drags are not handled
    // by this gesture.
    Image(
        painter = rememberAsyncImagePainter(urls[page]),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = zoomScale.value
                scaleY = zoomScale.value
                translationX = zoomOffset.value.x
                translationY = zoomOffset.value.y
            }
            .transformable(state = zoomState, canPan = { zoomScale.value > 1f }),
        contentScale = ContentScale.Fit
    )
}
