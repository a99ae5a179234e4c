package com.pellavio.app.ui.screens

/** The export action of [ExportImportSection] is the settings' [ExportDataButton]. */
internal typealias ExportButtonContent = ExportDataButton
