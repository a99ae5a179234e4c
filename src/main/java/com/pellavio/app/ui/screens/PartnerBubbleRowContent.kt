/*
 * Lays out the partner bubble colour swatches in a row. Tapping the first swatch always raises the
 * primary picker flag. In glossy mode an arrow and a second swatch follow, and the second swatch
 * previews both colours as a left-to-right gradient and raises the second picker's flag. Neither
 * tap sets a flag back to false.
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

// Colour swatches for the partner bubble; the second swatch is only shown in glossy mode.
@Composable
internal fun PartnerBubbleRowContent(
    partnerBubbleColor: Color,
    isGlossy: Boolean,
    showPartnerBubbleColorPicker: MutableState<Boolean>,
    showPartnerBubbleColor2Picker: MutableState<Boolean>,
    partnerBubbleColor2: Color,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier
                .size(40.dp)
                .clickable { showPartnerBubbleColorPicker.value = true },
            shape = RoundedCornerShape(8.dp),
            color = partnerBubbleColor,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {}
        // When isGlossy is false, partnerBubbleColor2 is accepted but never drawn, and its picker
        // cannot be opened from this row.
        if (isGlossy) {
            // The null contentDescription keeps this decorative arrow out of accessibility output.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
            )
            // The transparent fill lets the gradient child supply the colour, while the Surface
            // clips it to the rounded shape and draws the border.
            Surface(
                modifier = Modifier
                    .size(40.dp)
                    .clickable { showPartnerBubbleColor2Picker.value = true },
                shape = RoundedCornerShape(8.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                PartnerBubblePreviewContent(
                    partnerBubble = partnerBubbleColor,
                    partnerBubble2 = partnerBubbleColor2,
                )
            }
        }
    }
}

@Composable
private fun PartnerBubblePreviewContent(
    partnerBubble: Color,
    partnerBubble2: Color,
) {
    // fillMaxSize takes the enclosing 40 dp bounds, and the default gradient runs from
    // partnerBubble at the left edge to partnerBubble2 at the right edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(partnerBubble, partnerBubble2))),
    )
}
