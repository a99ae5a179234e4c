/*
 * Resets scale and pan for a pager page once it stops being the current page, so coming back to it
 * shows the image unzoomed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal fun resetZoomIfPageChanged(
    pagerState: PagerState,
    page: Int,
    zoomScale: MutableState<Float>,
    zoomOffset: MutableState<Offset>
) {
    if (pagerState.currentPage != page) {
        zoomScale.value = 1f
        zoomOffset.value = Offset.Zero
    }
}
