/*
 * Cancel button of the key restore dialog. It only hides the dialog and leaves the passphrase and
 * loading state as they are.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class KeyRestoreDismissButton(
    private val showRestoreDialog: MutableState<Boolean>,
    private val keyBackupLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
      // The button is disabled while loading, so the dialog can't be dismissed until the restore
      // callback clears keyBackupLoading.
      TextButton(onClick = {
          showRestoreDialog.value = false
      }, enabled = !keyBackupLoading.value, content =
          { Text(stringResource(R.string.general_cancel)) })
    }
}
