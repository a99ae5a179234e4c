/*
 * Fills all the space its parent allows with a linear gradient from the first partner bubble
 * colour at the top-left to the second at the bottom-right. When both colours are equal, the
 * result is a plain fill.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
internal fun PartnerBubbleBackground(
    partnerBubbleColor: Color,
    partnerBubbleColor2: Color,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        partnerBubbleColor,
                        partnerBubbleColor2,
                    ),
                ),
            ),
    )
}
