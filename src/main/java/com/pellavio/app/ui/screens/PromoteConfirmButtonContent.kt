/*
 * Renders the confirm button as an error-colored Button whose click first closes the dialog
 * through the shared showPromoteConfirm state, then calls onFailoverPromote.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * "Ja, übernehmen" button of the failover-promote confirm dialog. Hides the
 * dialog, then runs [onFailoverPromote].
 */
internal class PromoteConfirmButtonContent(
    private val onFailoverPromote: () -> Unit,
    private val showPromoteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered and only rebuilt when onFailoverPromote changes.
        val onClick = remember(onFailoverPromote) {
            {
                // The dialog is closed before the callback runs, so it is already hidden even if
                // onFailoverPromote throws.
                showPromoteConfirm.value = false
                onFailoverPromote()
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error
            )
        ) {
            Text("Ja, übernehmen")
        }
    }
}
