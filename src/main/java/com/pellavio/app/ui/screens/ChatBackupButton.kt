/*
 * Renders the confirm action of the chat backup consent dialog: a tap hides the dialog through the
 * shared flag, then reports that backup is turned on.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class ChatBackupButton(
    private val onChatBackupChange: (Boolean) -> Unit,
    private val showChatBackupConsentDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The callback always receives true; declining goes through the dismiss button instead.
        TextButton(onClick = {
            showChatBackupConsentDialog.value = false
            onChatBackupChange(true)
        }, content = { Text(stringResource(R.string.app_settings_chat_backup_consent_confirm)) })
    }
}
