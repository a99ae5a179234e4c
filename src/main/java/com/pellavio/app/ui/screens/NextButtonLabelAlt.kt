/*
 * Shows a fixed caption with no size override, so it inherits text style, callable only within
 * RowScope content.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private object NextButtonLabelAlt {
    @Composable
    fun RowScope.Content() {
        Text("Weiter")
    }
}
