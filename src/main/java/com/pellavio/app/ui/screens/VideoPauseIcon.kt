/*
 * Draws a 22 dp white icon that switches between play and pause according to the shared paused
 * flag, which is read here and set by the caller.
 */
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

private class VideoPauseIcon(
    private val isVideoPaused: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // While paused it shows the play arrow with the resume description, and while playing the
        // pause bars with the pause description, so the icon always shows the opposite of the
        // current state.
        Icon(
            imageVector = if (isVideoPaused.value) Icons.Default.PlayArrow else Icons.Default.Pause,
            contentDescription = stringResource(
                if (isVideoPaused.value) R.string.creator_live_video_resume_cd else R.string.creator_live_video_pause_cd
            ),
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }
}
