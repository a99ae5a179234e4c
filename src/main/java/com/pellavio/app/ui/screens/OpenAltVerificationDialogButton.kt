/*
 * Provides a button that closes the alternative verification dialog and reopens the code dialog by
 * flipping both caller-owned flags. It reverses the link in AltVerificationDialogContent.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun OpenAltVerificationDialogButton(
    showAltVerificationDialog: MutableState<Boolean>,
    showForgotCodeDialog: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            showAltVerificationDialog.value = false
            showForgotCodeDialog.value = true
        }
        ) {
        Text("Verifizierungscode senden")
    }
}
