/*
 * Draws the play or pause toggle for a music track list entry.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One preview flag drives the icon, label and tint together.
 */
private class MusicTrackListItemIcon(
    private val isPlayingPreview: Boolean,
) {

    @Composable
    fun invoke() {
        // Shows pause while the preview plays, otherwise play, at a fixed 24 dp; the idle tint is
        // white at 80% opacity.
        Icon(
            imageVector = if (isPlayingPreview) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = if (isPlayingPreview) "Pause" else "Vorschau",
            modifier = Modifier.size(24.dp),
            tint = if (isPlayingPreview) Color(0xFFA8A800) else Color.White.copy(alpha = 0.8f),
        )
    }
}
