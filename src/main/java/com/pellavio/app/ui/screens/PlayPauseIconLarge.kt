package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Reads isPlaying.value inside invoke, so the icon recomposes whenever the caller's shared state
 * flips between pause and play.
 */
internal class PlayPauseIconLarge(private val isPlaying: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Icon(
            if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
            null,
            Modifier.size(28.dp),
            tint = Color.White
        )
    }
}
