/*
 * Fills a navigation bar row with three unselected items for chats, status and contacts. Each item
 * is wired to onDismiss, so tapping any of them only triggers that callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.DonutLarge
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/* ── 底部导航 ── */
internal class ForwardSheetNavigationBarContent(
    private val onDismiss: () -> Unit,
) {
    /**
     * This needs the caller's RowScope because NavigationBarItem is a RowScope extension, so it
     * must be called from inside a navigation bar's content.
     */
    @Composable
    operator fun invoke(scope: RowScope){
        // The icons have no content description, so the label text is each item's only name.
        scope.NavigationBarItem(
            selected = false,
            onClick = onDismiss,
            icon = { Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null) },
            label = { Text(stringResource(R.string.app_settings_nav_chats)) },
        )
        // The order of these calls sets the order of the items along the row.
        scope.NavigationBarItem(
            selected = false,
            onClick = onDismiss,
            icon = { Icon(Icons.Default.DonutLarge, contentDescription = null) },
            label = { Text(stringResource(R.string.status_title)) },
        )
        scope.NavigationBarItem(
            selected = false,
            onClick = onDismiss,
            icon = { Icon(Icons.Default.Contacts, contentDescription = null) },
            label = { Text(stringResource(R.string.contacts_title)) },
        )
    }
}
