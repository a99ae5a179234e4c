/*
 * Renders the rows of the app settings page inside the caller's column and holds no state of its
 * own. Every displayed value arrives as a parameter. Changes go back to the caller through
 * callbacks, except the chat-backup consent flag, which is written directly. The Enter-to-send,
 * screenshot-notice and media-encryption switches pass their new value straight on. Enabling chat
 * backup only raises the caller's consent flag. A progress row appears only while backup progress
 * lies in 0..1. The Audio and My Music rows appear only when their navigation callbacks are
 * non-null.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/** Einstellungseinträge der App-Einstellungen-Seite. */
@Composable
internal fun ColumnScope.AppSettingsSection(
    enterToSend: Boolean,
    screenshotNoticesEnabled: Boolean,
    chatBackupEnabled: Boolean,
    chatBackupProgress: Float,
    mediaEncryptionEnabled: Boolean,
    onNavigateToAudio: (() -> Unit)?,
    onNavigateToMyMusic: (() -> Unit)?,
    onEnterToSendChange: (Boolean) -> Unit,
    onScreenshotNoticesChange: (Boolean) -> Unit,
    onChatBackupChange: (Boolean) -> Unit,
    showChatBackupConsentDialog: MutableState<Boolean>,
    onMediaEncryptionChange: (Boolean) -> Unit,
    stealthScreenshots: Int,
    onBuyStealthScreenshots: () -> Unit,
) {
    // The subtitle and the switch both read enterToSend. Toggling only calls onEnterToSendChange,
    // so the row changes only when the caller passes back a new value.
    SettingsItem(
        icon = Icons.Default.Keyboard,
        title = stringResource(R.string.app_settings_enter_to_send),
        subtitle = stringResource(
            if (enterToSend) R.string.app_settings_enter_to_send_on
            else R.string.app_settings_enter_to_send_off
        ),
        trailing = {
            Switch(checked = enterToSend, onCheckedChange = onEnterToSendChange)
        }
    )
    HorizontalDivider()
    // The subtitle is chosen from screenshotNoticesEnabled. No divider separates this row from the
    // stealth row below, so the two read as one group.
    SettingsItem(
        icon = Icons.Default.Screenshot,
        title = "Screenshot-Meldungen",
        subtitle = if (screenshotNoticesEnabled) {
            "An – Chatpartner sehen, wenn du einen Screenshot machst, und du siehst ihre"
        } else {
            "Aus – keine Meldungen, dafür sind Screenshots in Chats für dich gesperrt"
        },
        trailing = {
            Switch(
                checked = screenshotNoticesEnabled,
                onCheckedChange = onScreenshotNoticesChange,
            )
        },
    )
    // The count is inserted unchanged, so 3 shows as "3 übrig". The button only invokes
    // onBuyStealthScreenshots; any purchase and any change to the count happen in the caller.
    SettingsItem(
        icon = Icons.Default.PhotoCamera,
        title = "Stealth-Screenshots",
        subtitle = "$stealthScreenshots übrig – Screenshots ohne Meldung an den Chatpartner",
        trailing = { TextButton(onClick = onBuyStealthScreenshots) { Text("Kaufen (1000 Styx)") } },
    )
    HorizontalDivider()
    SettingsItem(
        icon = Icons.Default.CloudUpload,
        title = stringResource(R.string.app_settings_chat_backup_title),
        subtitle = stringResource(
            if (chatBackupEnabled) R.string.app_settings_chat_backup_on
            else R.string.app_settings_chat_backup_off
        ),
        trailing = {
            Switch(
                checked = chatBackupEnabled,
                onCheckedChange = { wantEnable ->
                    if (wantEnable) {
                        // Turning the switch on does not call onChatBackupChange. It only sets the
                        // caller-owned dialog flag, so chatBackupEnabled stays false until whoever
                        // handles that dialog enables backup.
                        showChatBackupConsentDialog.value = true
                    } else {
                        // Turning backup off needs no consent and is passed on immediately.
                        onChatBackupChange(false)
                    }
                },
            )
        },
    )
    // Fortschrittsbalken während der Sicherung
    if (chatBackupProgress in 0f..1f) {
        // The range check also decides whether the row is shown. A value outside 0..1, such as -1,
        // hides it, and so does NaN, because NaN fails both bounds.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 56.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the bar take all the width that the percentage label and spacer
            // leave free.
            LinearProgressIndicator(
                progress = { chatBackupProgress },
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // toInt truncates toward zero. For example, 0.456 becomes 45.6 and shows "45%", while
            // 1.0 shows "100%".
            Text(
                text = "${(chatBackupProgress * 100).toInt()}%",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    HorizontalDivider()
    SettingsItem(
        icon = Icons.Default.Lock,
        title = stringResource(R.string.app_settings_media_encryption_title),
        subtitle = stringResource(
            if (mediaEncryptionEnabled) R.string.app_settings_media_encryption_on
            else R.string.app_settings_media_encryption_off
        ),
        trailing = {
            Switch(checked = mediaEncryptionEnabled, onCheckedChange = onMediaEncryptionChange)
        }
    )
    // This hint is shown whether encryption is on or off. Its start inset of 56.dp matches the
    // progress row, so both line up under the item text.
    Text(
        text = stringResource(R.string.app_settings_media_encryption_hint),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 56.dp, end = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    // Audio-Einstellungen (Qualität + Bluetooth-Ausgang)
    onNavigateToAudio?.let { navToAudio ->
        HorizontalDivider()
        // The row receives navToAudio as onClick. The chevron has a null contentDescription, so
        // accessibility services treat it as decorative.
        SettingsItem(
            icon = Icons.Default.VolumeUp,
            title = "Audio",
            subtitle = "Audio-Qualität und Bluetooth-Ausgang",
            onClick = navToAudio,
            trailing = {
                Icon(Icons.Default.ChevronRight, contentDescription = null)
            }
        )
    }

    // Persönliche Musik (gespeichert, Favoriten, Playlists)
    onNavigateToMyMusic?.let { navToMyMusic ->
        HorizontalDivider()
        // This follows the Audio pattern: a null onNavigateToMyMusic leaves out both this row and
        // its preceding divider.
        SettingsItem(
            icon = Icons.Default.LibraryMusic,
            title = "Meine Musik",
            subtitle = "Gespeicherte Titel, Favoriten und Playlists",
            onClick = navToMyMusic,
            trailing = {
                Icon(Icons.Default.ChevronRight, contentDescription = null)
            }
        )
    }
}
