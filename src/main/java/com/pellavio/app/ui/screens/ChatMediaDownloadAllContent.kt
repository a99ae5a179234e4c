/*
 * Draws a row for a button that saves all music messages: an icon, a 6 dp gap and a text label.
 * The shared MutableState flag allMusicDownloadStarted drives both parts, and this class only
 * reads it. While the flag is false, the row shows a download icon in onSurface and a count of the
 * music items. Once the flag is set to true, it shows a check icon in the primary color and a
 * loading message.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.data.local.MessageEntity

internal class ChatMediaDownloadAllContent(
    private val musicItems: List<MessageEntity>,
    private val allMusicDownloadStarted: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading allMusicDownloadStarted.value during composition makes this row recompose
        // whenever the flag changes.
        Icon(
            imageVector = if (allMusicDownloadStarted.value) Icons.Default.CheckCircle else Icons.Default.Download,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (allMusicDownloadStarted.value) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
        Spacer(Modifier.width(6.dp))
        // With five music items and the flag false, the label reads "Alle 5 Musikdateien
        // speichern".
        Text(
            if (allMusicDownloadStarted.value) "Alle werden geladen…" else "Alle ${musicItems.size} Musikdateien speichern",
            style = MaterialTheme.typography.labelMedium
        )
    }
}
