/*
 * Draws a 40 dp swatch with 8 dp rounded corners, filled with the bubble colour and outlined in
 * the theme's outline colour, that asks for the bubble colour picker when tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class BubbleColorButton(
    private val bubbleColor: Color,
    private val showBubbleColorPicker: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier
                .size(40.dp)
                .clickable {
                    // Only raises the shared flag; the swatch never sets it back to false, so the
                    // state's owner has to.
                    showBubbleColorPicker.value = true
                },
            shape = RoundedCornerShape(8.dp),
            color = bubbleColor,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {}
    }
}
