/*
 * Renders the confirm button of the backup export dialog from state that the caller shares through
 * MutableState holders. Each composition checks the export password and the Nextcloud fields to
 * decide whether the button is enabled. A click closes the dialog and passes the password and
 * destination to one of two callbacks.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.data.BackupManager

internal class BackupExportConfirmButton(
    private val onExportBackupNextcloud: ((String, String, String, String) -> Unit)?,
    private val onExportBackup: ((String, BackupManager.BackupDestination) -> Unit)?,
    private val selectedDestinationDelegate: MutableState<BackupManager.BackupDestination>,
    private val nextcloudUrlDelegate: MutableState<String>,
    private val nextcloudUserDelegate: MutableState<String>,
    private val nextcloudPasswordDelegate: MutableState<String>,
    private val showExportDialogDelegate: MutableState<Boolean>,
    private val exportPasswordDelegate: MutableState<String>,
    private val exportPasswordConfirmDelegate: MutableState<String>,
) {
  @Composable
  public operator fun invoke() {
    // True only when Nextcloud is the chosen destination and any of its URL, user or password is
    // blank; other destinations never need these fields.
    val nextcloudIncomplete =
            selectedDestinationDelegate.value == BackupManager.BackupDestination.NEXTCLOUD &&
                    (nextcloudUrlDelegate.value.isBlank() || nextcloudUserDelegate.value.isBlank() || nextcloudPasswordDelegate.value.isBlank())
    // The button is enabled only when the password has at least 8 characters, equals the
    // confirmation and the Nextcloud fields are complete. For example, "secret12" typed twice
    // passes, while "secret1" does not.
    TextButton(
            onClick = remember(onExportBackupNextcloud, onExportBackup) { {
                // The lambda is remembered only against the callbacks, but it reads every holder
                // when clicked, so it sends the latest values. The dialog closes even when the
                // matching callback is null.
                showExportDialogDelegate.value = false
                if (selectedDestinationDelegate.value == BackupManager.BackupDestination.NEXTCLOUD) {
                    onExportBackupNextcloud?.invoke(exportPasswordDelegate.value, nextcloudUrlDelegate.value, nextcloudUserDelegate.value, nextcloudPasswordDelegate.value)
                } else {
                    onExportBackup?.invoke(exportPasswordDelegate.value, selectedDestinationDelegate.value)
                }
            } },
            enabled = exportPasswordDelegate.value.length >= 8 && exportPasswordDelegate.value == exportPasswordConfirmDelegate.value && !nextcloudIncomplete,
            content = { Text(stringResource(R.string.app_settings_backup_save)) }
        )
  }
}
