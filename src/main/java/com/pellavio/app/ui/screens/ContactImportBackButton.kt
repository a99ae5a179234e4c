/*
 * Wraps a navigate-back callback so that calling the object draws a back-arrow icon button that
 * runs the callback when tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ContactImportBackButton(
    private val onNavigateBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onNavigateBack,
        ) {
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}
