/*
 * Shows a cloud-download icon button that empties the caller-owned restore passphrase and then
 * sets the flag that shows the restore dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

internal class RestorePassphraseButton(
    private val restorePassphrase: MutableState<String>,
    private val showRestoreDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Kept across recompositions by remember without keys. Resetting the passphrase first
        // keeps an old entry out of the reopened dialog.
        IconButton(onClick = remember {
            {
                restorePassphrase.value = ""
                showRestoreDialog.value = true
            }
        }) {
            Icon(Icons.Default.CloudDownload, stringResource(R.string.app_settings_restore))
        }
    }
}
