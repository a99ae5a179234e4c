/*
 * Provides the cancel action of the OTP dialog, which hides the dialog and discards the entered
 * code.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class OtpCancelButtonContent(
    private val showOtpDialog: MutableState<Boolean>,
    private val otpCode: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick =
                remember {
                    {
                        // Both holders are reset in one click, so reopening the dialog starts with
                        // an empty code field.
                        showOtpDialog.value = false
                        otpCode.value = ""
                    }
                },
            modifier = Modifier,
            enabled = true,
        ) {
            Text("Abbrechen")
        }
    }
}
