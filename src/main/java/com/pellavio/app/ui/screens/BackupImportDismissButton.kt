/*
 * Renders the cancel button of the backup import dialog. A click sets the shared visibility flag
 * to false and does nothing else, so the typed import password stays in its holder.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class BackupImportDismissButton(
    private val showImportDialogDelegate: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke() {
    TextButton(
            onClick = remember { { showImportDialogDelegate.value = false } },
            content = { Text(stringResource(R.string.general_cancel)) }
        )
  }
}
