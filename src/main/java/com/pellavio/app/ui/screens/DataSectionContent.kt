package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The "Daten" section of the settings: export, then import (see [ExportImportSection]). */
@Composable
internal fun ColumnScope.DataSectionContent(onExportData: () -> Unit, onImportData: () -> Unit) {
    ExportImportSection(onExportData, onImportData)(this)
}
