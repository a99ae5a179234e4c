/*
 * Sends a password-reset request for the phone number held in caller-owned states. On success it
 * stores that number and swaps the forgot dialog for the code dialog; on failure it shows the
 * returned error in the same dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.components.buildE164

@Composable
private fun ForgotPasswordDialog(
    viewModel: MainViewModel,
    forgotPasswordError: MutableState<String?>,
    forgotCountryCode: MutableState<String>,
    forgotLocalNumber: MutableState<String>,
    forgotResetPhoneE164: MutableState<String>,
    showForgotDialog: MutableState<Boolean>,
    showForgotCodeDialog: MutableState<Boolean>
) {
    // The handler is kept across recompositions and rebuilt only when viewModel changes.
    val onRequestReset = remember(viewModel) {
        {
            // Clearing first means an error from an earlier attempt never stays on screen during a
            // new request.
            forgotPasswordError.value = null
            val e164 = buildE164(forgotCountryCode.value, forgotLocalNumber.value)
            viewModel.requestPasswordReset(e164) { ok, err ->
                if (ok) {
                    // Records the exact number the reset was requested for, not whatever the
                    // fields hold later.
                    forgotResetPhoneE164.value = e164
                    showForgotDialog.value = false
                    showForgotCodeDialog.value = true
                } else {
                    forgotPasswordError.value = err
                }
            }
        }
    }

    // Disabled while the local part is blank, so an empty or spaces-only field such as "  " cannot
    // send a request.
    Button(
        onClick = onRequestReset,
        enabled = forgotLocalNumber.value.isNotBlank()
    ) {
        Text(stringResource(R.string.otp_send_code))
    }
}
