/*
 * Icon slot that shows the share glyph with a literal description, tinted onSurfaceVariant from
 * the current MaterialTheme so it follows the active color scheme.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val gamesShareIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, "Teilen", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}
