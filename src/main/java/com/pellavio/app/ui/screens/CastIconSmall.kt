package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Komponente dient zur Darstellung der Das Wiedergabe Übertragen Icon UI. */
@Composable
internal fun CastIconSmall(isActivelyCasting: Boolean) {
    // Icon in Akzentfarbe (#4FC3F7) wenn Cast aktiv, sonst gedämpft
    val castColor = if (isActivelyCasting) Color(0xFF4FC3F7) else Color.White.copy(alpha = 0.55f)
    // Only the tint follows the casting state, and the 16 dp size stays fixed.
    Icon(Icons.Default.Cast, contentDescription = "Im Lethe Media Player casten", modifier = Modifier.size(16.dp), tint = castColor)
}
