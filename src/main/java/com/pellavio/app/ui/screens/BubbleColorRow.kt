/*
 * Shows the bubble colour choices as a row: a tappable swatch for the first colour, and, only when
 * the glossy flag is on, an arrow and a second swatch that previews the gradient between both
 * colours. Each swatch raises its own picker flag, and the two flags are separate MutableStates
 * owned by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BubbleColorRow(
    bubbleColor: Color,
    bubbleColor2: Color,
    isGlossy: Boolean,
    showBubbleColorPicker: MutableState<Boolean>,
    showBubbleColor2Picker: MutableState<Boolean>,
) {
    // A 6 dp gap separates the swatch, the arrow and the gradient preview, and all three are
    // centred vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(
            6.dp,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            Modifier
                .size(40.dp)
                .clickable { showBubbleColorPicker.value = true },
            RoundedCornerShape(8.dp),
            bubbleColor,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outline,
            ),
        ) {
            Box(
                Modifier.fillMaxSize(),
                Alignment.Center,
                content = { Box {}
                },
            )
        } // Surface
        // When isGlossy is false the second swatch is never composed, so nothing in this row can
        // set showBubbleColor2Picker.
        if (isGlossy) {
            // The arrow is decorative, with a null content description, and is dimmed to 40% of
            // the onSurface colour.
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                null,
                Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
            )
            // The surface is transparent so the gradient box inside supplies the fill, while the
            // border matches the first swatch.
            Surface(
                Modifier
                    .size(40.dp)
                    .clickable { showBubbleColor2Picker.value = true },
                RoundedCornerShape(8.dp),
                Color.Transparent,
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outline,
                ),
            ) {
                // With the default linear gradient extents, bubbleColor starts at the top-left and
                // blends into bubbleColor2 at the bottom-right. Two equal colours give a flat
                // fill.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(listOf(bubbleColor, bubbleColor2)),
                        ),
                )
            } // Surface
        }
    }
}
