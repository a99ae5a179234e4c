/*
 * Draws a 20 dp cast icon whose tint depends on whether casting is active.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CastIcon(isActivelyCasting: Boolean) {
    // Highlighted while casting, theme primary otherwise.
    val c = if (isActivelyCasting) Color(0xFF4FC3F7) else MaterialTheme.colorScheme.primary
    // The icon recolors whenever isActivelyCasting changes between recompositions. The active
    // light-blue color is a fixed value, so it looks the same in light and dark themes, while the
    // idle tint follows the theme's primary color.
    Icon(
        imageVector = Icons.Default.Cast,
        contentDescription = "Im Lethe Media Player casten",
        modifier = Modifier.size(20.dp),
        tint = c
    )
}
