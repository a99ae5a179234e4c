/*
 * Draws the group info screen's top app bar: a bold title with the group's name, falling back to
 * the raw group id while no entity is present, and a close icon that invokes the dismiss callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.pellavio.app.data.local.GroupEntity
import com.pellavio.app.ui.theme.topBarTitleColor

internal class GroupInfoScreenTopBar(
    private val group: GroupEntity?,
    private val groupId: String,
    private val onDismiss: () -> Unit
) {
    /**
     * Opt-in is needed because Material 3 marks TopAppBar as experimental.
     */
    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { Text(group?.name ?: groupId, color = topBarTitleColor(), fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Close", tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurface) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface)
        )
    }
}
