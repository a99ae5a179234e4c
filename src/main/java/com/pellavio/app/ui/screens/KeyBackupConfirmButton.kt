/*
 * Renders the confirm button of a key-backup dialog over state holders owned by the caller. A
 * valid click marks loading and passes the passphrase to the backup callback; its completion
 * lambda then clears loading, hides the dialog and stores the returned message.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/** Создаёт TextButton с подтверждением backup ключей, если пароль не короче 8 символов и совпадает с подтверждением. */
internal class KeyBackupConfirmButton(
    private val onBackupKeys: ((String, (Boolean, String) -> Unit) -> Unit)?,
    private val backupPassphrase: MutableState<String>,
    private val backupPassphraseConfirm: MutableState<String>,
    private val keyBackupLoading: MutableState<Boolean>,
    private val showBackupDialog: MutableState<Boolean>,
    private val keyBackupResultMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                if (backupPassphrase.value.length >= 8 && backupPassphrase.value == backupPassphraseConfirm.value) {
                    // Set only when a callback exists, since with null nothing would ever reset it
                    // and the button would stay disabled.
                    keyBackupLoading.value = onBackupKeys != null
                    onBackupKeys?.invoke(backupPassphrase.value, { success, msg ->
                        keyBackupLoading.value = false
                        showBackupDialog.value = false
                        // The message is kept whatever the success flag says.
                        keyBackupResultMessage.value = msg
                    })
                }
            },
            enabled = !keyBackupLoading.value && backupPassphrase.value.length >= 8 && backupPassphrase.value == backupPassphraseConfirm.value, content = { Text(stringResource(R.string.info_backup_save)) },
        )
    }
}
