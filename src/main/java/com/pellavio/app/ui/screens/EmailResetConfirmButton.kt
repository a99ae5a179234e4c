/*
 * Drives the confirm button of the email password reset dialog, which either requests a reset
 * email or checks the entered code depending on awaitingCode. All state lives in MutableState
 * holders the caller owns, so changes here recompose whatever dialog reads them. The send path
 * clears the error, sets loading and launches the request in the view model's scope, and its
 * callback clears loading and stores either the masked address or an error. The verify path stores
 * the returned token, swaps the email dialog for the new-password dialog and clears the code, or
 * shows the error. emailResetNeedsInput only gates whether the button is enabled and is not passed
 * to confirmEmailReset.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import androidx.lifecycle.viewModelScope
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.requestPasswordResetEmail
import com.pellavio.app.ui.verifyPasswordResetEmailCode
import kotlinx.coroutines.launch

internal class EmailResetConfirmButton(
    private val awaitingCode: Boolean,
    private val viewModel: MainViewModel,
    private val forgotResetPhoneE164: MutableState<String>,
    private val emailResetCode: MutableState<String>,
    private val forgotResetToken: MutableState<String>,
    private val showEmailResetDialog: MutableState<Boolean>,
    private val showForgotNewPasswordDialog: MutableState<Boolean>,
    private val emailResetError: MutableState<String?>,
    private val emailResetLoading: MutableState<Boolean>,
    private val emailResetInput: MutableState<String>,
    private val emailResetMasked: MutableState<String>,
    private val emailResetNeedsInput: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                confirmEmailReset(
                    awaitingCode = awaitingCode,
                    viewModel = viewModel,
                    forgotResetPhoneE164 = forgotResetPhoneE164,
                    emailResetCode = emailResetCode,
                    forgotResetToken = forgotResetToken,
                    showEmailResetDialog = showEmailResetDialog,
                    showForgotNewPasswordDialog = showForgotNewPasswordDialog,
                    emailResetError = emailResetError,
                    emailResetLoading = emailResetLoading,
                    emailResetInput = emailResetInput,
                    emailResetMasked = emailResetMasked,
                )
            },
            enabled =
                if (emailResetLoading.value) {
                    // Any running request disables the button first, whatever the mode.
                    false
                } else if (awaitingCode && emailResetCode.value.length == 6) {
                    // In code mode exactly six characters enable it, so "12345" stays disabled and
                    // "123456" enables it.
                    true
                } else {
                    // In send mode the dialog must be asking for an address that contains "@", so
                    // "a@b" enables the button but "ab" does not.
                    !awaitingCode &&
                        emailResetNeedsInput.value &&
                        emailResetInput.value.contains("@")
                },
        ) {
            // The label follows the same awaitingCode switch that picks the action.
            Text(stringResource(if (awaitingCode) R.string.login_password_reset_code_confirm else R.string.login_reset_send))
        }
    }

    companion object {
        private fun confirmEmailReset(
            awaitingCode: Boolean,
            viewModel: MainViewModel,
            forgotResetPhoneE164: MutableState<String>,
            emailResetCode: MutableState<String>,
            forgotResetToken: MutableState<String>,
            showEmailResetDialog: MutableState<Boolean>,
            showForgotNewPasswordDialog: MutableState<Boolean>,
            emailResetError: MutableState<String?>,
            emailResetLoading: MutableState<Boolean>,
            emailResetInput: MutableState<String>,
            emailResetMasked: MutableState<String>,
        ) {
            if (awaitingCode) {
                // The callback's msg carries the reset token when ok is true and the error text
                // otherwise.
                viewModel.verifyPasswordResetEmailCode(
                    forgotResetPhoneE164.value,
                    emailResetCode.value,
                ) { ok: Boolean, msg: String ->
                    if (ok) {
                        forgotResetToken.value = msg
                        showEmailResetDialog.value = false
                        emailResetCode.value = ""
                        showForgotNewPasswordDialog.value = true
                    } else {
                        emailResetError.value = msg
                    }
                }
            } else {
                // The old error is cleared and loading is set before launching, so the button is
                // disabled at once for the whole request.
                emailResetError.value = null
                emailResetLoading.value = true
                viewModel.viewModelScope.launch { viewModel.requestPasswordResetEmail(
                    forgotResetPhoneE164.value,
                    emailResetInput.value.trim(),
                ) { status: String, maskedOrError: String ->
                    emailResetLoading.value = false
                    // "sent" stores the second argument as the masked address, "need_email"
                    // ignores it and shows a fixed message, and any other status shows it as the
                    // error.
                    if (status == "sent") {
                        emailResetMasked.value = maskedOrError
                    } else if (status == "need_email") {
                        emailResetError.value = "Bitte gültige E-Mail-Adresse eingeben."
                    } else {
                        emailResetError.value = maskedOrError
                    }
                } }
            }
        }
    }
}
