/*
 * Lays out the export and import rows of the settings screen. Each row wires its callback into a
 * small icon button class that serves as the row's action.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

// ── Import/Export ─────────────────────────────────────────────────────────────

internal class ExportImportSection(
    private val onExportData: () -> Unit,
    private val onImportData: () -> Unit
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        // The action calls the export button object. This item gives no onClick, so only that button
        // reacts.
        SettingsItem(
            icon     = Icons.Default.Upload,
            title    = stringResource(R.string.info_export_title),
            subtitle = stringResource(R.string.info_export_subtitle),
            action   = { ExportButtonContent(onExportData)() }
        )
        HorizontalDivider()
        // Import mirrors export: it passes no onClick, and the ImportButtonContent action calls
        // onImportData directly.
        SettingsItem(
            icon     = Icons.Default.Download,
            title    = stringResource(R.string.info_import_title),
            subtitle = stringResource(R.string.info_import_subtitle),
            action   = { ImportButtonContent(onImportData)() }
        )
    }
}
