/*
 * Renders the cancel button of the backup export dialog. A click only sets the shared visibility
 * flag to false and leaves the password, confirmation, destination and Nextcloud holders as they
 * are.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class BackupExportDismissButton(
    private val showExportDialogDelegate: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke() {
    TextButton(
            onClick = remember { {
                showExportDialogDelegate.value = false
            } },
            content = { Text(stringResource(R.string.app_settings_backup_cancel)) }
        )
  }
}
