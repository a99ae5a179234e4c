/*
 * Draws the auto-mirrored undo icon, which flips horizontally in right-to-left layouts, with a
 * fixed content description.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private object UndoIcon {
    @Composable
    fun Content() {
        Icon(Icons.AutoMirrored.Filled.Undo, "Rückgängig")
    }
}
