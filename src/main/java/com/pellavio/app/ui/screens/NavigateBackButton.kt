/*
 * A back-arrow icon button that uses onNavigateBack directly as its click handler.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
private class NavigateBackButton(
    private val onNavigateBack: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(onClick = onNavigateBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Zurück",
            )
        }
    }
}
