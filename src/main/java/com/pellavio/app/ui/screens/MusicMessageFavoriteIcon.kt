/*
 * Draws a 20dp heart whose shape, spoken label and tint all switch together on isFavorite: filled
 * and solid-colored when true, outlined in 70% white when false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun MusicMessageFavoriteIcon(isFavorite: Boolean) {
    // There is no click handler here, so the caller must make it tappable.
    Icon(
        if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = if (isFavorite) "Favorit entfernen" else "Favorisieren",
        modifier = Modifier.size(20.dp),
        tint = if (isFavorite) Color(0xFFE91E8C) else Color.White.copy(alpha = 0.7f)
    )
}
