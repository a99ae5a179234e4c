/*
 * Shows the stop-stream text in the caller's accent colour with the theme's medium label style;
 * the RowScope receiver lets only row content call it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Komponente dient zur Darstellung der Stream-Stop-Beschriftung UI. */
@Composable
internal fun RowScope.StopStreamLabel(accentColor: Color) {
    Text("Stream beenden", color = accentColor, style = MaterialTheme.typography.labelMedium)
}
