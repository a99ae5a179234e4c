/*
 * Shows a fixed caption in the inherited text style; the RowScope receiver limits calls to row
 * content.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private object NextButtonLabel {
    @Composable
    fun RowScope.Content() {
        Text("Weiter")
    }
}
