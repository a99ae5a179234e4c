/*
 * Draws the filled Material brush icon, passing a fixed content description for accessibility
 * services to read.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private object PaintIcon {
    @Composable
    fun Content() {
        Icon(Icons.Default.Brush, "Malen")
    }
}
