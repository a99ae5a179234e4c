/*
 * Picks an icon for the current virtual background mode and draws it in white at 22 dp under one
 * fixed accessibility label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOff
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R
import com.pellavio.app.data.webrtc.VirtualBackgroundMode

/** Icon für Virtuellen Hintergrund: Aus / Unschärfe / Bild. */
@Composable
internal fun VirtualBackgroundIcon(mode: VirtualBackgroundMode) {
    // BLUR and IMAGE get their own icons, and the else branch maps every other mode value to
    // BlurOff.
    val icon = when (mode) {
        VirtualBackgroundMode.BLUR -> Icons.Default.BlurOn
        VirtualBackgroundMode.IMAGE -> Icons.Default.Wallpaper
        else -> Icons.Default.BlurOff
    }
    // The content description is the same for all modes, so only the icon shows which mode is
    // active; a screen reader hears no difference.
    Icon(
        imageVector = icon,
        contentDescription = stringResource(R.string.video_call_background_cd),
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
