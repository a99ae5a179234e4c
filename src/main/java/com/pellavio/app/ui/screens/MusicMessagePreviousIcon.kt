/*
 * Draws an 18dp skip-previous icon with no click handler, whose tint is bright or dim depending on
 * the playback state passed in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun MusicMessagePreviousIcon(
    prevMusicUrl: String?,
    isActivelyCasting: Boolean,
    isActive: Boolean,
    currentMs: Long
) {
    // Example: active, not casting, currentMs 2500 and no prevMusicUrl gives the dim tint, while
    // 3001 gives the bright one. While casting, the icon stays dim unless prevMusicUrl is set.
    Icon(Icons.Default.SkipPrevious, contentDescription = "Vorheriges Lied",
        modifier = Modifier.size(18.dp),
        tint = if (prevMusicUrl != null || (!isActivelyCasting && isActive && currentMs > 3000))
            Color.White.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.25f))
}
