/*
 * Wraps the import callback in a download icon button, and the click hands straight to
 * onImportData with no extra state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ImportButtonContent(private val onImportData: () -> Unit) {
    @Composable
    operator fun invoke() { IconButton(onClick = onImportData) { Icon(Icons.Default.Download, null) } }
}
