package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button for a top bar; the arrow mirrors in right-to-left layouts, label "Zurück" for screen
 * readers.
 */
internal class MirroredBackIconContent(
    private val onNavigateBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onNavigateBack,
            content = {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
            },
        )
    }
}
