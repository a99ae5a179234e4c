/*
 * Draws the microphone toggle icon, switching glyph, label and tint on one mute flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
private fun MuteIcon(isMuted: Boolean) {
    // Muted gives MicOff in black with the unmute label, otherwise Mic in white with the mute
    // label, so the label names the opposite action.
    Icon(
        if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
        if (isMuted) stringResource(R.string.video_call_unmute_cd) else stringResource(R.string.video_call_mute_cd),
        tint = if (isMuted) Color.Black else Color.White
    )
}
