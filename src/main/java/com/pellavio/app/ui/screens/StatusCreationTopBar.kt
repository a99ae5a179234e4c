/*
 * Shows the top app bar of the status creation screen with a fixed German title and a back arrow
 * that calls the onNavigateBack callback passed in.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

class StatusCreationTopBar(
    private val onNavigateBack: () -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The container uses the theme surface color and the back icon uses onSurface; the other
        // bar colors stay at the TopAppBarDefaults values.
        TopAppBar(
            title = { Text("Status erstellen") },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    // The auto-mirrored arrow flips to point right in right-to-left layouts;
                    // Zurück is its accessibility label.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface,
                navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
            ),
        )
    }
}
