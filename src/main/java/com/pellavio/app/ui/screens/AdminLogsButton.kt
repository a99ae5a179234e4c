/*
 * Draws an icon button that requests the admin logs and then opens the log viewer by setting the
 * shared flag to true.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AdminLogsButton(
    private val onLoadAdminLogs: () -> Unit,
    private val showLogViewer: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The load callback runs before the flag flips, so the viewer is only shown after the load
        // request has been issued.
        IconButton(onClick = { onLoadAdminLogs(); showLogViewer.value = true }) {
            Icon(Icons.Default.OpenInNew, null)
        }
    }
}
