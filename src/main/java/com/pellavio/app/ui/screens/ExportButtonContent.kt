package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Used as a SettingsItem action. Each tap calls onExportData directly; the export asks for its
 * password and file itself.
 */
internal class ExportButtonContent(private val onExportData: () -> Unit) {
    @Composable
    operator fun invoke() { IconButton(onClick = onExportData) { Icon(Icons.Default.Upload, null) } }
}
