/*
 * Lays out two settings rows, online status and then read receipts, separated by a divider, inside
 * the caller's Column. Both rows share the same two MutableStates and the same callback. Each
 * subtitle follows its own state, and each switch writes its own state and reports both flags.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

@Composable
internal fun ColumnScope.PrivacySettingsSection(
    onlineStatusEnabled: MutableState<Boolean>,
    onUpdatePrivacy: (Boolean, Boolean) -> Unit,
    readReceiptsEnabled: MutableState<Boolean>
) {
    SettingsItem(
        icon = Icons.Default.Visibility,
        title = stringResource(R.string.privacy_online_status_title),
        subtitle = if (onlineStatusEnabled.value) {
            stringResource(R.string.privacy_online_status_enabled)
        } else {
            stringResource(R.string.privacy_online_status_disabled)
        },
        trailingContent = { OnlineStatusSwitch(onlineStatusEnabled, onUpdatePrivacy, readReceiptsEnabled) }
    )

    HorizontalDivider()

    SettingsItem(
        icon = Icons.Default.DoneAll,
        title = stringResource(R.string.privacy_read_receipts_title),
        subtitle = if (readReceiptsEnabled.value) {
            stringResource(R.string.privacy_read_receipts_enabled)
        } else {
            stringResource(R.string.privacy_read_receipts_disabled)
        },
        trailingContent = { ReadReceiptsSwitch(readReceiptsEnabled, onUpdatePrivacy, onlineStatusEnabled) }
    )
}
