/*
 * Shows a stop icon while recording and a record dot otherwise, always in white.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RecordIcon(isRecording: Boolean) {
    // The labels are inline German strings naming the stop or start action.
    Icon(
        if (isRecording) Icons.Default.StopCircle else Icons.Default.FiberManualRecord,
        if (isRecording) "Aufzeichnung stoppen" else "Anruf aufzeichnen",
        tint = Color.White
    )
}
