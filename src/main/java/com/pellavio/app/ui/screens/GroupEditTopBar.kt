/*
 * Builds the group edit screen's top app bar, with a fixed bold "Edit Group" title and a
 * navigation slot holding a close button that forwards to onDismiss.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class GroupEditTopBar(
    private val onDismiss: () -> Unit
) {
    /**
     * The opt-in is required because TopAppBar carries Material 3's experimental API marker.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // containerColor is set to the theme's surface color in place of TopAppBar's default
        // container color.
        TopAppBar(
            title = {
                Text(
                    text = "Edit Group",
                    fontWeight = FontWeight.Bold
                )
            },
            navigationIcon = { GroupEditTopBarIcon(onDismiss = onDismiss)() },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )
    }
}
