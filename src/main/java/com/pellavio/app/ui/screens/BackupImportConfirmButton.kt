/*
 * Renders the confirm button of the backup import dialog. The button is enabled once the password
 * holds a non-whitespace character, and a click closes the dialog through the shared flag before
 * handing the password on.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class BackupImportConfirmButton(
    private val onImportBackup: ((String) -> Unit)?,
    private val showImportDialogDelegate: MutableState<Boolean>,
    private val importPasswordDelegate: MutableState<String>,
) {
  @Composable
  public operator fun invoke() {
    TextButton(
            onClick = remember(onImportBackup) { {
                showImportDialogDelegate.value = false
                // The password is read at click time, so the latest typed value is passed on. A
                // null callback makes the click only close the dialog.
                onImportBackup?.invoke(importPasswordDelegate.value)
            } },
            enabled = importPasswordDelegate.value.isNotBlank(),
            content = { Text(stringResource(R.string.app_settings_restore_import)) }
        )
  }
}
