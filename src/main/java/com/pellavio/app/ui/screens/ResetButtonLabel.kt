/*
 * Shows a fixed caption in the inherited text style; its RowScope receiver limits calls to row
 * content.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private object ResetButtonLabel {
    @Composable
    fun RowScope.Content() {
        Text("Zurücksetzen")
    }
}
