/*
 * Renders the body of the key backup dialog: a short explanation, a masked passphrase field, a
 * masked confirmation field and, while loading, a progress bar. It keeps no state of its own.
 * Every edit is written straight into the MutableState holders the caller passes in, so any
 * composable reading those holders recomposes with the new text. keyBackupLoading is only read
 * here; it disables both fields and shows the progress bar, and some other code has to set and
 * clear it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

/**
 * The caller owns all three holders and has to pass the same instances on each recomposition, or
 * the typed text will be lost.
 */
internal class KeyBackupDialogContent(
    private val backupPassphrase: MutableState<String>,
    private val keyBackupLoading: MutableState<Boolean>,
    private val backupPassphraseConfirm: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(text = stringResource(R.string.info_backup_dialog_text), style =
              MaterialTheme.typography.bodySmall)
          // The field is single-line and masked, and the password keyboard type keeps suggestions
          // off for the secret.
          OutlinedTextField(value = backupPassphrase.value, onValueChange = {
              backupPassphrase.value = it
          }, modifier = Modifier.fillMaxWidth(), enabled = !keyBackupLoading.value,
              label = { Text(stringResource(R.string.info_backup_password_label)) }, visualTransformation =
              PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(
              keyboardType = KeyboardType.Password), singleLine = true)
          // The confirmation is read once, so the error check and the displayed field use the same
          // value.
          val confirm: String = backupPassphraseConfirm.value
          // Flag the confirmation field once it differs from the passphrase
          val mismatch: Boolean = confirm.isNotEmpty() && backupPassphrase.value != confirm
          // For example, passphrase "abc" with confirmation "ab" shows the error, "abc" clears it,
          // and an empty confirmation never shows it.
          OutlinedTextField(value = confirm, onValueChange = {
              backupPassphraseConfirm.value = it
          }, modifier = Modifier.fillMaxWidth(), enabled = !keyBackupLoading.value, label =
              { Text(stringResource(R.string.info_backup_confirm_label)) }, isError = mismatch,
              visualTransformation = PasswordVisualTransformation(), keyboardOptions =
              KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
          // The bar appears at the same moment both fields lock, so input can't change while a
          // backup is running.
          if (keyBackupLoading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
          }
      }
    }
}
