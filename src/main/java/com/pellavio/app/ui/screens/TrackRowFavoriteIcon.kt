/*
 * Draws the favorite heart, filled and in the theme's error color when favorite, otherwise
 * outlined in onSurface at half opacity.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TrackRowFavoriteIcon(isFavorite: Boolean) {
    // The contentDescription "Favorit" is the same in both states, so only the icon shape and tint
    // reflect the favorite flag.
    Icon(
        imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
        contentDescription = "Favorit",
        modifier = Modifier.size(20.dp),
        tint = if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
    )
}
