/*
 * Provides the confirm action of the OTP dialog. It closes the dialog and sends the registration
 * form, read from the caller's state holders, to viewModel.register. The button is enabled only
 * while the code holds six characters.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.pellavio.app.ui.MainViewModel

internal class OtpConfirmButtonContent(
    private val viewModel: MainViewModel,
    private val fullPhoneNumber: String,
    private val showOtpDialog: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val password: MutableState<String>,
    private val otpCode: MutableState<String>,
    private val email: MutableState<String>,
    private val isChildAccount: MutableState<Boolean>,
    private val birthDate: MutableState<String>,
    private val childInviteToken: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick =
                remember(viewModel, fullPhoneNumber) {
                    {
                        // The dialog is hidden before register is called, whatever that call then
                        // does.
                        showOtpDialog.value = false
                        viewModel.register(
                            fullPhoneNumber,
                            name.value,
                            password.value,
                            otpCode.value,
                            email.value,
                            isChildAccount.value,
                            if (isChildAccount.value && birthDate.value.isNotBlank()) birthDate.value else null,
                            if (isChildAccount.value && childInviteToken.value.isNotBlank()) childInviteToken.value else null,
                        )
                    }
                },
            enabled = otpCode.value.length == 6,
            modifier = Modifier,
        ) {
            Text("Bestätigen")
        }
    }
}
