/*
 * Sends the phone number and typed message to submitOtpSupportTicket in a coroutine on
 * viewModel.viewModelScope rather than a composition scope. The callback clears the busy flag and
 * shows its message, and the dialog closes only when the result is ok.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.submitOtpSupportTicket
import kotlinx.coroutines.launch

internal class SmsOtpTimerSubmitButton(
    private val viewModel: MainViewModel,
    private val phoneNumber: String,
    private val isSubmittingReport: MutableState<Boolean>,
    private val reportResult: MutableState<String?>,
    private val reportMessage: MutableState<String>,
    private val showReportDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Setting isSubmittingReport first disables this button and the dismiss button, which
        // blocks a second submission until the callback resets it.
        Button(
            onClick = {
                isSubmittingReport.value = true
                reportResult.value = null
                viewModel.viewModelScope.launch { viewModel.submitOtpSupportTicket(phoneNumber, reportMessage.value) { ok, msg ->
                    isSubmittingReport.value = false
                    reportResult.value = msg
                    // On failure the dialog stays open, so msg is visible in the form's result
                    // text.
                    if (ok) {
                        showReportDialog.value = false
                    }
                } }
            },
            enabled = !isSubmittingReport.value,
            content = { SmsOtpTimerSubmitButtonLabel(isSubmittingReport)(this) }
        )
    }
}
