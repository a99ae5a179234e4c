/*
 * Closes the admin panel password dialog by clearing the shared flag, then lets the caller clear
 * its status message if a callback was given.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ClearPasswordMessageButton(
    onClearAdminPanelPasswordMessage: (() -> Unit)?,
    showAdminPanelPasswordDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(onClearAdminPanelPasswordMessage) {
            {
                showAdminPanelPasswordDialog.value = false
                onClearAdminPanelPasswordMessage?.invoke()
                // The safe call returns Unit?, so this trailing Unit keeps the remembered lambda
                // typed as () -> Unit, which onClick accepts.
                Unit
            }
        }
    ) { Text("Schließen") }
}
