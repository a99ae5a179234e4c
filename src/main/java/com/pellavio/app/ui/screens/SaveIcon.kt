/*
 * Draws the filled Material check icon tinted with the active MaterialTheme color scheme's primary
 * color, with a fixed content description.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

private object SaveIcon {
    @Composable
    fun Content() {
        Icon(Icons.Default.Check, "Speichern", tint = MaterialTheme.colorScheme.primary)
    }
}
