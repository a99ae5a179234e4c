/*
 * Shows a share-icon button that passes every tap straight to the export callback; the button
 * itself keeps no state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class ExportDataButton(
    private val onExportData: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { onExportData() }) {
            Icon(Icons.Default.Share, contentDescription = null)
        }
    }
}
