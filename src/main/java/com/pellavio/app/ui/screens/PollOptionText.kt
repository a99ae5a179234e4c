/*
 * Renders one poll option's text inside a row, in the given color at 13 sp.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PollOptionText(
    optionText: String?,
    bubbleColor: Color,
) {
    // Null optionText throws here.
    Text(optionText!!, color = bubbleColor, fontSize = 13.sp)
}
