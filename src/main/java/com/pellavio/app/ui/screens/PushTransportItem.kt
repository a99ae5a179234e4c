/*
 * Renders the push transport row in settings. Its title and subtitle are picked from the shared
 * pushMode state, and a tap sets showPushTransportDialog so the selection dialog can open.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pellavio.app.push.PushTransport

internal class PushTransportItem(
    private val pushMode: MutableState<PushTransport.Mode>,
    private val showPushTransportDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Reading pushMode.value during composition makes the row recompose whenever the mode
        // changes. Every mode other than FCM gets the second label pair.
        val title = if (pushMode.value == PushTransport.Mode.FCM) "Google FCM-Dienst" else "Iris Push"
        val subtitle = if (pushMode.value == PushTransport.Mode.FCM) {
            "Zuverlässig, über Google-Play-Dienste – tippen zum Ändern"
        } else {
            "Sehr zuverlässig bei LetheOS oder mit Root – tippen zum Ändern"
        }
        // Tapping the item opens the push transport selection dialog
        SettingsItem(
            icon = Icons.Default.NotificationsActive,
            title = title,
            subtitle = subtitle,
            onClick = { showPushTransportDialog.value = true },
            trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
        )
    }
}
