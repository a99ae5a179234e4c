package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pellavio.app.ui.MainViewModel

/**
 * Button content for the email reset dialog. awaitingCode picks the action: false requests a code
 * by email, true verifies the entered code.
 */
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C466@22477L1396,495@24138L105,465@22439L1804:LoginScreen.kt#2zwz1o")
        // The body runs unless the low two bits of changed equal 2 and the composer allows
        // skipping. In that case the whole group is skipped.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -933314869,
                    changed,
                    -1,
                    "com.pellavio.app.ui.screens.LoginScreen.<anonymous> (LoginScreen.kt:465)",
                )
            }
            composer.startReplaceGroup(2068598374)
            sourceInformation(composer, "CC(remember):LoginScreen.kt#9igjgp")
            // The click handler is rebuilt only when awaitingCode or the viewModel instance
            // changes. The state values it uses are read at click time, not captured here.
            val invalid = composer.changed(this.awaitingCode) or composer.changedInstance(this.viewModel)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == Composer.Empty) {
                val function0: () -> Unit =
                    {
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
                    }
                composer.updateRememberedValue(function0)
                onClick = function0
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            Button(
                onClick = onClick as () -> Unit,
                modifier = null,
                enabled =
                    if (this.emailResetLoading.value) {
                        // Disabled while a code request is in flight, so repeated taps cannot
                        // start a second request.
                        false
                    } else if (this.awaitingCode && this.emailResetCode.value.length == 6) {
                        // Verification needs exactly six characters, e.g. "123456". Only the
                        // length is checked, not whether they are digits.
                        true
                    } else {
                        // Requesting a code needs the input field to be shown and to contain "@".
                        // Any such text passes, e.g. "a@".
                        !this.awaitingCode &&
                            this.emailResetNeedsInput.value &&
                            this.emailResetInput.value.contains("@")
                    },
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                contentPadding = null,
                interactionSource = null,
                content =
                    rememberComposableLambda(
                        1683065531,
                        true,
                        EmailResetConfirmContent(this.awaitingCode),
                        composer,
                        54,
                    ),
                composer,
                805306368,
                506,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    companion object {
        /**
         * Either verifies the code for the phone number, or requests a reset email to the trimmed
         * address.
         */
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
                viewModel.verifyPasswordResetEmailCode(
                    forgotResetPhoneE164.value,
                    emailResetCode.value,
                ) { ok: Boolean, msg: String ->
                    if (ok) {
                        // On success, msg carries the reset token. The email dialog closes and the
                        // code is cleared before the new-password dialog opens.
                        forgotResetToken.value = msg
                        showEmailResetDialog.value = false
                        emailResetCode.value = ""
                        showForgotNewPasswordDialog.value = true
                    } else {
                        // On failure, msg becomes the shown error and the entered code is kept.
                        emailResetError.value = msg
                    }
                }
            } else {
                // Clears the previous error and disables the button until the callback runs.
                emailResetError.value = null
                emailResetLoading.value = true
                viewModel.requestPasswordResetEmail(
                    forgotResetPhoneE164.value,
                    emailResetInput.value.trim(),
                ) { status: String, maskedOrError: String ->
                    emailResetLoading.value = false
                    // The loading flag is cleared for every status. "sent" carries the masked
                    // address, "need_email" gets a fixed message, and any other status shows the
                    // second value as the error.
                    if (status == "sent") {
                        emailResetMasked.value = maskedOrError
                    } else if (status == "need_email") {
                        emailResetError.value = "Bitte gültige E-Mail-Adresse eingeben."
                    } else {
                        emailResetError.value = maskedOrError
                    }
                }
            }
        }
    }
}
