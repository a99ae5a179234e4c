/*
 * Renders a back-arrow icon button as a callable object whose clicks run the callback given at
 * construction.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class BackButtonContent(
    private val onNavigateBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onNavigateBack
        ) {
            // Auto-mirrored, so the arrow flips in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null
            )
        }
    }
}
