/*
 * Draws the filled Material text-fields icon with a fixed content description for accessibility
 * services.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private object TextIcon {
    @Composable
    fun Content() {
        Icon(Icons.Default.TextFields, "Text")
    }
}
