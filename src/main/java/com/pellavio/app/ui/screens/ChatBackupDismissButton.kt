/*
 * Renders the cancel action of the chat backup consent dialog, which only hides it by clearing the
 * flag shared with the confirm button.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class ChatBackupDismissButton(
    private val showChatBackupConsentDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // No callback runs, so the backup setting keeps its current value.
        TextButton(onClick = { showChatBackupConsentDialog.value = false }, content = { Text(stringResource(R.string.general_cancel)) })
    }
}
