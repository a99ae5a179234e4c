/*
 * Provides the button that sends the entered code and phone number to the view model and moves the
 * reset flow forward based on the answer.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.verifyResetCode

@Composable
internal fun VerifyResetCodeButton(
    viewModel: MainViewModel,
    forgotResetPhone: MutableState<String>,
    forgotEnteredCode: MutableState<String>,
    forgotResetToken: MutableState<String>,
    forgotPasswordError: MutableState<String?>,
    showForgotCodeDialog: MutableState<Boolean>,
    showForgotNewPasswordDialog: MutableState<Boolean>,
) {
    Button(
        onClick = {
            viewModel.verifyResetCode(forgotResetPhone.value, forgotEnteredCode.value){ success, tokenOrError -> if (success) { forgotResetToken.value = tokenOrError; forgotPasswordError.value = null; showForgotCodeDialog.value = false; showForgotNewPasswordDialog.value = true } else { forgotPasswordError.value = tokenOrError } }
        },
        enabled = forgotEnteredCode.value.length == 6
    ){
        Text(stringResource(R.string.login_resetpassword_text))
    }
}
