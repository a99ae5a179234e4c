/*
 * Lays out the backup part of a settings column from values fixed at construction. One invoke call
 * emits rows for export, import, key backup and key restore. Each row's trailing button is built
 * from its own group of MutableState objects, so the button and its dialog read and write state
 * owned by the caller. Between the export and import rows a progress bar appears only while
 * backupProgress lies in 0..1. A status row summarises keyBackupInfo, and the family and log
 * viewer rows appear only when their callbacks are non-null.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pellavio.app.R
import com.pellavio.app.ui.KeyBackupInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Content of the backup settings section: export/import and key backup/restore entries,
// backup progress bar, key backup status and the optional family and log viewer entries.
internal class BackupSettingsSectionContent(
    private val backupProgress: Float,
    private val onNavigateToFamily: (() -> Unit)?,
    private val onNavigateToLogViewer: (() -> Unit)?,
    private val exportPasswordState: MutableState<String>,
    private val exportPasswordConfirmState: MutableState<String>,
    private val showExportDialogState: MutableState<Boolean>,
    private val importPasswordState: MutableState<String>,
    private val showImportDialogState: MutableState<Boolean>,
    private val backupPassphraseState: MutableState<String>,
    private val backupPassphraseConfirmState: MutableState<String>,
    private val showBackupDialogState: MutableState<Boolean>,
    private val restorePassphraseState: MutableState<String>,
    private val showRestoreDialogState: MutableState<Boolean>,
    private val keyBackupInfo: KeyBackupInfo?
) {
/**
 * Emits the rows in a fixed order with a HorizontalDivider between neighbours. Trailing buttons
 * are constructed and invoked on the spot inside each slot, so they recompose with the row.
 */
@Composable
operator fun invoke(scope: ColumnScope) {
        SettingsItem(
            icon = Icons.Filled.Upload,
            title = stringResource(R.string.app_settings_backup_title),
            subtitle = stringResource(R.string.app_settings_backup_subtitle),
            trailingContent = { ExportPasswordButton(exportPasswordState, exportPasswordConfirmState, showExportDialogState)() },
        )
        // The check includes both ends, so 0.0 and 1.0 show the bar while -1.0 or 1.5 hide it. NaN
        // fails both comparisons and also hides it.
        val progress = backupProgress
        if (0.0f <= progress && progress <= 1.0f) {
            // Inset 16dp on each side with no vertical padding, then a 4dp gap before the divider.
            // The lambda reads the same field that was just range-checked.
            LinearProgressIndicator(
                progress = { backupProgress },
                modifier = Modifier.fillMaxWidth().padding(16.dp, 0.dp, 16.dp, 0.dp),
            )
            Spacer(Modifier.height(4.dp))
        }
        HorizontalDivider()
        SettingsItem(
            icon = Icons.Filled.Download,
            title = stringResource(R.string.app_settings_restore_title),
            subtitle = stringResource(R.string.app_settings_restore_subtitle),
            trailingContent = { ImportPasswordButton(importPasswordState, showImportDialogState)() },
        )
        HorizontalDivider()
        SettingsItem(
            icon = Icons.Filled.Lock,
            title = stringResource(R.string.info_backup_keys_title),
            subtitle = stringResource(R.string.info_backup_keys_subtitle),
            trailingContent = { BackupPassphraseButton(backupPassphraseState, backupPassphraseConfirmState, showBackupDialogState)() },
        )
        HorizontalDivider()
        SettingsItem(
            icon = Icons.Filled.LockOpen,
            title = stringResource(R.string.info_restore_keys_title),
            subtitle = stringResource(R.string.info_restore_keys_subtitle),
            trailingContent = { RestorePassphraseButton(restorePassphraseState, showRestoreDialogState)() },
        )
        HorizontalDivider()
        // Picks one of three subtitles. No info gives the "none" text, and info without a known
        // date gives the "exists" text. Info with a known date gives the formatted subtitle built
        // from the date and a version label.
        val statusSubtitle = keyBackupInfo?.let { info ->
            if (info.dateKnown) {
                // The formatted date is cached per timestamp, so formatting runs again only when
                // the timestamp changes. The pattern gives a two-digit day and month, a four-digit
                // year and 24-hour hours and minutes. The time is read as epoch milliseconds.
                val localizedDate = remember(info.timestamp) {
                    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(info.timestamp))
                }
                // Only the automatic flag chooses the label: true takes the v3 status string and
                // false takes the v2 string.
                val versionLabel = if (info.automatic) {
                    stringResource(R.string.info_backup_status_v3)
                } else {
                    stringResource(R.string.info_backup_status_v2)
                }
                // The format resource takes the formatted date as its first argument and the
                // version label as its second.
                stringResource(R.string.info_backup_status_subtitle, localizedDate, versionLabel)
            } else {
                stringResource(R.string.info_backup_status_exists)
            }
        } ?: stringResource(R.string.info_backup_status_none)
        SettingsItem(
            icon = Icons.Filled.Info,
            title = stringResource(R.string.info_backup_status_title),
            subtitle = statusSubtitle,
        )
        // The divider is emitted together with the row, so leaving out the family entry leaves no
        // stray divider. Tapping the row runs the given callback, and the arrow is decorative with
        // no content description.
        if (onNavigateToFamily != null) {
            HorizontalDivider()
            SettingsItem(
                icon = Icons.Filled.FamilyRestroom,
                title = stringResource(R.string.info_family_title),
                subtitle = stringResource(R.string.info_family_subtitle),
                onClick = onNavigateToFamily,
                trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
            )
        }
        // Same pattern as the family row, written with let so that it is the non-null callback
        // passed as onClick.
        onNavigateToLogViewer?.let {
            HorizontalDivider()
            SettingsItem(
                icon = Icons.Filled.BugReport,
                title = stringResource(R.string.info_app_logs_title),
                subtitle = stringResource(R.string.info_app_logs_subtitle),
                onClick = it,
                trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
            )
        }
    }
}
