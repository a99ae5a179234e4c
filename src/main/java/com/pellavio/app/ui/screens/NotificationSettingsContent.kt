/*
 * Shows three switch rows for notifications, vibration and sound inside the caller's column. Each
 * row reads a MutableState that the caller owns and picks its subtitle from that state. On a
 * toggle it writes the new value into the state, then forwards it to the matching callback.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/// Настройки уведомлений
@Composable
fun ColumnScope.NotificationSettingsContent(
    notifEnabled: MutableState<Boolean>,
    onNotificationsChange: (Boolean) -> Unit,
    vibEnabled: MutableState<Boolean>,
    onVibrationChange: (Boolean) -> Unit,
    sndEnabled: MutableState<Boolean>,
    onSoundChange: (Boolean) -> Unit
) {
    SettingsItem(
        icon = Icons.Default.Notifications,
        title = stringResource(R.string.notifications_enabled_title),
        subtitle = if (notifEnabled.value) stringResource(R.string.notifications_enabled_subtitle) else stringResource(R.string.notifications_disabled_subtitle)
    ) {
        // The state is written before the callback runs, so tapping an off switch sets
        // notifEnabled to true and then calls onNotificationsChange(true).
        Switch(checked = notifEnabled.value, onCheckedChange = { notifEnabled.value = it; onNotificationsChange(it) })
    }
    // Dividers go only between rows, so none follows the last one.
    HorizontalDivider()
    SettingsItem(
        icon = Icons.Default.Vibration,
        title = stringResource(R.string.notifications_vibration_title),
        subtitle = if (vibEnabled.value) stringResource(R.string.notifications_vibration_enabled) else stringResource(R.string.notifications_vibration_disabled)
    ) {
        // This switch does not check notifEnabled, so it stays usable while notifications are off.
        Switch(checked = vibEnabled.value, onCheckedChange = { vibEnabled.value = it; onVibrationChange(it) })
    }
    HorizontalDivider()
    SettingsItem(
        icon = Icons.AutoMirrored.Filled.VolumeUp,
        title = stringResource(R.string.notifications_sound_title),
        subtitle = if (sndEnabled.value) stringResource(R.string.notifications_sound_enabled) else stringResource(R.string.notifications_sound_silent)
    ) {
        // When turned off, the subtitle shows the silent text rather than a disabled one.
        Switch(checked = sndEnabled.value, onCheckedChange = { sndEnabled.value = it; onSoundChange(it) })
    }
}
