/*
 * Confirm button of the key restore dialog. It hands the typed passphrase and a completion
 * callback to onRestoreKeys, and it stays disabled from the click until that callback runs.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class KeyRestoreConfirmButton(
    private val onRestoreKeys: Function2<String, Function2<Boolean, String, Unit>, Unit>?,
    private val restorePassphrase: MutableState<String>,
    private val keyBackupLoading: MutableState<Boolean>,
    private val showRestoreDialog: MutableState<Boolean>,
    private val keyBackupResultMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
      TextButton(onClick = {
          if (!restorePassphrase.value.isBlank() && onRestoreKeys != null) {
            // Loading is set before the call, so the button is disabled even if the handler
            // answers later.
            keyBackupLoading.value = true
            onRestoreKeys?.invoke(restorePassphrase.value, object : Function2<Boolean, String,
                Unit> {
              // The callback clears loading, closes the dialog and stores msg, whether or not
              // success is true.
              override operator fun invoke(success: Boolean, msg: String) {
                keyBackupLoading.value = false
                showRestoreDialog.value = false
                keyBackupResultMessage.value = msg
              }
            })
          }
      }, enabled = !keyBackupLoading.value && !restorePassphrase.value.isBlank(), content
          = { Text(stringResource(R.string.info_restore_confirm)) })
    }
}
