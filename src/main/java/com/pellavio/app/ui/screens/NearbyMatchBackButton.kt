/*
 * Draws a top-bar back control: an icon button that runs the callback given at construction on
 * each click.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NearbyMatchBackButton(
    private val onNavigateBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onNavigateBack
        ) {
            // AutoMirrored flips the arrow under right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null
            )
        }
    }
}
