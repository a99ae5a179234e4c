/*
 * Renders up to two settings rows, one for each navigation callback that is not null, with a
 * divider only when both rows are present. The invoke operator is an extension on ColumnScope, so
 * it is called from inside a Column's content, where the rows stack vertically. Passing null for a
 * callback hides its row. Passing both gives the notifications row, a divider, then the invite
 * row. Passing neither emits nothing.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/**
 * Einstellungen-Sektion: Benachrichtigungen, Freunde einladen.
 */
internal class AccountSettingsSection(
    private val onNavigateToNotifications: (() -> Unit)?,
    private val onNavigateToFriendeWerben: (() -> Unit)?
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Benachrichtigungen
        if (onNavigateToNotifications != null) {
            // The null check above smart-casts the private val, so it can be passed directly as a
            // non-null onClick.
            SettingsItem(
                icon = Icons.Default.Notifications,
                title = stringResource(R.string.account_notifications),
                subtitle = stringResource(R.string.account_notifications_subtitle),
                onClick = onNavigateToNotifications,
                trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
            )

            // The divider separates the two rows, so it is drawn only when the invite row will
            // follow. With only the notifications row shown, no trailing divider appears.
            if (onNavigateToFriendeWerben != null) {
                HorizontalDivider()
            }
        }

        // Freunde einladen
        if (onNavigateToFriendeWerben != null) {
            SettingsItem(
                icon = Icons.Default.CardGiftcard,
                title = stringResource(R.string.contacts_menu_invite),
                subtitle = "Freunde einladen und gemeinsam chatten",
                onClick = onNavigateToFriendeWerben,
                trailing = { Icon(Icons.Default.ChevronRight, contentDescription = null) }
            )
        }
    }
}
