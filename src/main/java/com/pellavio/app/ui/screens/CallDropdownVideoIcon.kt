/*
 * Draws a video icon dimmed to 35 percent opacity when video is not supported. The flag is a plain
 * boolean fixed at construction, so changing the tint needs a new instance.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class CallDropdownVideoIcon(private val videoCapable: Boolean) {

    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Videocam,
            contentDescription = null,
            tint = if (videoCapable) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
            }
        )
    }
}
