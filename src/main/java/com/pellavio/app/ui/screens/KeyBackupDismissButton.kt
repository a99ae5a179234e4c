/*
 * Renders the backup dialog's cancel button, which only clears the shared visibility flag.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/** Создаёт TextButton для закрытия диалога backup. */
internal class KeyBackupDismissButton(
    private val showBackupDialog: MutableState<Boolean>,
    private val keyBackupLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Disabled while a backup runs, so the dialog stays open until the confirm button's
        // completion lambda closes it.
        TextButton(onClick = { showBackupDialog.value = false }, enabled = !keyBackupLoading.value, content = { Text(stringResource(R.string.info_backup_cancel)) })
    }
}
