/*
 * Renders the dialog's cancel button. Clicking it hides the dialog and clears any earlier result
 * message. It is disabled while isSubmittingReport is set, so a running submission cannot be
 * dismissed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SmsOtpTimerDismissButton(
    private val showReportDialog: MutableState<Boolean>,
    private val reportResult: MutableState<String?>,
    private val isSubmittingReport: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showReportDialog.value = false
                reportResult.value = null
            },
            enabled = !isSubmittingReport.value,
            content = { Text("Abbrechen") }
        )
    }
}
