/*
 * Lays out the body of a key restore dialog: an explanatory text, a masked single-line passphrase
 * field and, while the loading flag is set, a progress bar. The passphrase and the loading flag
 * both live in caller-owned MutableState holders. The field writes each edit back to the caller,
 * and the caller's flag decides whether editing is allowed.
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

internal class KeyRestoreDialogContent(
    private val restorePassphraseDelegate: MutableState<String>,
    private val keyBackupLoadingDelegate: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(text = stringResource(R.string.info_restore_dialog_text), style = MaterialTheme.typography.bodySmall)

      // Each keystroke goes straight into the shared holder, and that change triggers
      // recomposition. The field is disabled whenever the loading flag is true, so the passphrase
      // cannot be edited then.
      OutlinedTextField(
              value = restorePassphraseDelegate.value, onValueChange = { restorePassphraseDelegate.value = it },

              modifier = Modifier.fillMaxWidth(),
              enabled = !keyBackupLoadingDelegate.value,
              label = { Text(stringResource(R.string.info_backup_password_label)) },
              visualTransformation = PasswordVisualTransformation(),
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
              singleLine = true
          )

      // The bar has no progress value, so it shows as indeterminate. It joins the column only
      // while the flag is true, which adds one spaced row.
      if (keyBackupLoadingDelegate.value) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
    }
  }
}
