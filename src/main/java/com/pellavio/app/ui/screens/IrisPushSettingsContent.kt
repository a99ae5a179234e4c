/*
 * Renders the switch row that turns the FCM fallback on or off for Iris push, using a checked
 * value and change callback passed in by the caller. The class keeps no state of its own: the
 * subtitle text and switch position both come from onlyIrisMode, so they only change after the
 * caller supplies a new value.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

/**
 * "Nur Iris-Push" item inside the Server tab's settings section.
 */
internal class IrisPushSettingsContent(
    private val onlyIrisMode: Boolean,
    private val onOnlyIrisModeChange: (Boolean) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Subtitle is chosen by the same flag the switch shows, so the two always agree.
        SettingsItem(
            icon = Icons.Default.NotificationsOff,
            title = "Nur Iris-Push",
            subtitle = if (onlyIrisMode) {
                "FCM-Fallback global deaktiviert – nur noch Iris"
            } else {
                "FCM bleibt als Fallback aktiv, falls Iris mal nicht verbunden ist"
            }
        ) {
            // Tapping hands the new value to onOnlyIrisModeChange.
            Switch(
                checked = onlyIrisMode,
                onCheckedChange = onOnlyIrisModeChange
            )
        }
    }
}
