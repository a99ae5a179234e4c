/*
 * Shows an add icon button inside a row; tapping it calls onNavigateToAddEdit with null rather
 * than a track id.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
internal class AddTrackButton(
    private val onNavigateToAddEdit: (String?) -> Unit,
) {
    @Composable
    fun RowScope.Content() {
        // EditTrackClick passes a real track id to the same kind of callback, so the parameter
        // type here is nullable to allow null.
        IconButton(onClick = { onNavigateToAddEdit(null) }) {
            Icon(Icons.Default.Add, contentDescription = "Track hinzufügen")
        }
    }
}
