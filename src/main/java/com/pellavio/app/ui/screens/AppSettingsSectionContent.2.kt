package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
private class AppSettingsSectionContent(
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
) : Function3<ColumnScope, Composer, Int, Unit> {
/**
 * Emits the backup section rows in a fixed order: export, import, key backup, key restore, backup
 * status, then the optional family and log entries.
 */
override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C378@18769L50,379@18852L53,380@18924L502,376@18678L748,400@19769L19,403@19898L51,404@19982L54,405@20055L451,401@19805L701,417@20523L19,420@20648L47,421@20728L50,422@20797L525,418@20559L763,435@21339L19,438@21468L48,439@21549L51,440@21619L480,436@21375L724,452@22116L19,492@24147L19,495@24289L44,496@24370L47,493@24187L578:AppSettingsScreen.kt#2zwz1o")
        // If the caller left the scope's change bits unset, the composer is asked directly: 4
        // marks it changed and 2 marks it unchanged. The skip check below depends on this result.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Skips the whole body only when the scope is reported unchanged and the composer allows
        // skipping. The return comes before the trace start, so no trace event is left open.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing starts here and ends at the bottom, so every return path after this point must
        // reach the matching end call.
        if (isTraceInProgress()) {
            traceEventStart(-841272026, dirty, -1, "com.pellavio.app.ui.screens.AppSettingsScreen.<anonymous>.<anonymous>.<anonymous> (AppSettingsScreen.kt:376)")
        }
        // The dialog states are captured into the trailing lambda so that the export entry can
        // open its dialog and edit its password fields.
        val exportPassword = this.exportPasswordState
        val exportPasswordConfirm = this.exportPasswordConfirmState
        val showExportDialog = this.showExportDialogState
        SettingsItem(
            Icons.Filled.Upload,
            stringResource(R.string.app_settings_backup_title, composer, 0),
            stringResource(R.string.app_settings_backup_subtitle, composer, 0),
            null,
            null,
            rememberComposableLambda(
                -637669378,
                true,
                ExportBackupLambda(exportPassword, exportPasswordConfirm, showExportDialog),
                composer,
                54
            ),
            composer,
            196608.toInt(),
            24
        )
        // This replace group wraps the optional bar, so the composer sees the same group structure
        // whether or not the bar is shown.
        composer.startReplaceGroup(1204880736)
        sourceInformation(composer, "395@19555L18,394@19495L189,398@19705L29")
        val progress = backupProgress
        // The bar and its spacer are drawn only for a progress value from 0 to 1 inclusive. For
        // example, 0.5f draws a half-filled bar, while a negative or larger value hides both.
        if (0.0f <= progress && progress <= 1.0f) {
            composer.startReplaceGroup(1204884029)
            sourceInformation(composer, "CC(remember):AppSettingsScreen.kt#9igjgp")
            // The progress lambda is rebuilt only when the progress value changes. Otherwise the
            // remembered instance is reused across recompositions.
            val invalid = composer.changed(backupProgress)
            val backupProgress2 = backupProgress
            var rememberedProgress: Any? = composer.rememberedValue()
            if (invalid || rememberedProgress === Composer.Companion.Empty) {
                rememberedProgress = { backupProgress2 }
                composer.updateRememberedValue(rememberedProgress)
            }
            composer.endReplaceGroup()
            LinearProgressIndicator(
                rememberedProgress as () -> Float,
                Modifier.Companion.fillMaxWidth().padding(16.dp, 0.dp, 16.dp, 0.dp),
                0L, 0L,
                0,
                0.0f,
                null,
                composer,
                48,
                124
            )
            Spacer(Modifier.Companion.height(4.dp), composer, 6)
        }
        composer.endReplaceGroup()
        HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
        val importPassword = this.importPasswordState
        val showImportDialog = this.showImportDialogState
        SettingsItem(
            Icons.Filled.Download,
            stringResource(R.string.app_settings_restore_title, composer, 0),
            stringResource(R.string.app_settings_restore_subtitle, composer, 0),
            null,
            null,
            rememberComposableLambda(
                627516583,
                true,
                ImportRestoreLambda(importPassword, showImportDialog),
                composer,
                54
            ),
            composer,
            196608.toInt(),
            24
        )
        HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
        val backupPassphrase = this.backupPassphraseState
        val backupPassphraseConfirm = this.backupPassphraseConfirmState
        val showBackupDialog = this.showBackupDialogState
        SettingsItem(
            Icons.Filled.Lock,
            stringResource(R.string.info_backup_keys_title, composer, 0),
            stringResource(R.string.info_backup_keys_subtitle, composer, 0),
            null,
            null,
            rememberComposableLambda(
                -1925909626,
                true,
                BackupKeysLambda(backupPassphrase, backupPassphraseConfirm, showBackupDialog),
                composer,
                54
            ),
            composer,
            196608.toInt(),
            24
        )
        HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
        val restorePassphrase = this.restorePassphraseState
        val showRestoreDialog = this.showRestoreDialogState
        SettingsItem(
            Icons.Filled.LockOpen,
            stringResource(R.string.info_restore_keys_title, composer, 0),
            stringResource(R.string.info_restore_keys_subtitle, composer, 0),
            null,
            null,
            rememberComposableLambda(
                -184368539,
                true,
                RestoreKeysLambda(restorePassphrase, showRestoreDialog),
                composer,
                54
            ),
            composer,
            196608.toInt(),
            24
        )
        HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
        // This group covers the whole status entry, so each branch must open and close its own
        // nested group to stay balanced.
        composer.startReplaceGroup(1204968331)
        sourceInformation(composer, "*472@23234L49,470@23137L213")
        // The status subtitle has three cases. With no backup info it shows "none". With a known
        // date it shows the date and a label. With an unknown date it shows "exists".
        val statusSubtitle = keyBackupInfo?.let { info ->
            if (info.dateKnown) {
                composer.startReplaceGroup(-2134381426)
                sourceInformation(composer, "456@22311L230,464@22803L67")
                val timestamp = info.timestamp
                composer.startReplaceGroup(1870812432)
                sourceInformation(composer, "CC(remember):AppSettingsScreen.kt#9igjgp")
                // The formatted date is cached per timestamp, so formatting runs again only when
                // the timestamp changes.
                val invalid = composer.changed(timestamp)
                var rememberedDate: Any? = composer.rememberedValue()
                if (invalid || rememberedDate === Composer.Companion.Empty) {
                    // The pattern gives a two-digit day and month, a four-digit year and 24-hour
                    // hours and minutes. The time is read as epoch milliseconds.
                    rememberedDate = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(info.timestamp))
                    composer.updateRememberedValue(rememberedDate)
                }
                val localizedDate = rememberedDate as String
                composer.endReplaceGroup()
                // A true `automatic` flag selects the v3 status label. Otherwise the v2 label is
                // used.
                val versionLabel = if (info.automatic) {
                    composer.startReplaceGroup(1870822392)
                    sourceInformation(composer, "461@22628L46")
                    val it = stringResource(R.string.info_backup_status_v3, composer, 0)
                    composer.endReplaceGroup()
                    it
                } else {
                    composer.startReplaceGroup(1870825720)
                    sourceInformation(composer, "463@22732L46")
                    val it = stringResource(R.string.info_backup_status_v2, composer, 0)
                    composer.endReplaceGroup()
                    it
                }
                // The date and the label fill the subtitle's two format arguments, in that order.
                val subtitle = stringResource(R.string.info_backup_status_subtitle, arrayOf(localizedDate, versionLabel), composer, 0)
                composer.endReplaceGroup()
                subtitle
            } else {
                composer.startReplaceGroup(-2133760682)
                sourceInformation(composer, "466@22942L50")
                val it = stringResource(R.string.info_backup_status_exists, composer, 0)
                composer.endReplaceGroup()
                it
            }
        } ?: run {
            composer.startReplaceGroup(-2133657576)
            sourceInformation(composer, "468@23046L48")
            val it = stringResource(R.string.info_backup_status_none, composer, 0)
            composer.endReplaceGroup()
            it
        }
        SettingsItem(
            Icons.Filled.Info,
            stringResource(R.string.info_backup_status_title, composer, 0),
            statusSubtitle,
            null,
            null,
            null,
            composer,
            0,
            56
        )
        composer.endReplaceGroup()
        composer.startReplaceGroup(1205007259)
        sourceInformation(composer, "477@23439L19,480@23586L42,481@23665L45,478@23479L576")
        // The divider and family entry appear only when a navigation callback is given. That
        // callback also becomes the item's click action.
        if (onNavigateToFamily != null) {
            HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
            SettingsItem(
                Icons.Filled.FamilyRestroom,
                stringResource(R.string.info_family_title, composer, 0),
                stringResource(R.string.info_family_subtitle, composer, 0),
                onNavigateToFamily,
                null,
                `ComposableSingletons$AppSettingsScreenKt`.`getLambda_21$app_playstoreRelease`(),
                composer,
                196608.toInt(),
                16
            )
        }
        composer.endReplaceGroup()
        // The log viewer entry and its divider are added only when a callback is given. The
        // callback is passed as the click action.
        onNavigateToLogViewer?.let {
            HorizontalDivider(null, 0.0f, 0L, composer, 0, 7)
            SettingsItem(
                Icons.Filled.BugReport,
                stringResource(R.string.info_app_logs_title, composer, 0),
                stringResource(R.string.info_app_logs_subtitle, composer, 0),
                it,
                null,
                `ComposableSingletons$AppSettingsScreenKt`.`getLambda_22$app_playstoreRelease`(),
                composer,
                196608.toInt(),
                16
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
