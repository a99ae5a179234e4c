/*
 * Draws a 26 dp microphone icon whose image, tint and content description all follow the shared
 * muted flag, which is read here and set by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

private class MicToggleIcon(
    private val isMuted: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // When muted it shows the crossed-out mic in red with the mic-on description string,
        // otherwise the plain white mic with the mic-off string, so the description names the
        // state opposite the current one.
        Icon(
            imageVector = if (isMuted.value) Icons.Default.MicOff else Icons.Default.Mic,
            contentDescription = stringResource(
                if (isMuted.value) R.string.creator_live_mic_on_cd else R.string.creator_live_mic_off_cd
            ),
            modifier = Modifier.size(26.dp),
            tint = if (isMuted.value) Color(0xFFEF5350) else Color.White
        )
    }
}
