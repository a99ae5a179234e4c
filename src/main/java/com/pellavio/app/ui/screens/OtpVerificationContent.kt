/*
 * Shows the OTP prompt for a phone number, a filtered code field and a resend control. All values
 * live in caller-owned states. Resending clears the entered code and asks the view model for a new
 * OTP. On success it increments otpResendKey, whose value is handed to SmsOtpTimerSection. On
 * failure the message goes to otpError.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R
import com.pellavio.app.ui.MainViewModel

/** OTP entry step: code field (up to 6 digits) followed by the resend timer. */
@Composable
internal fun OtpVerificationContent(
    fullPhoneNumber: String,
    viewModel: MainViewModel,
    otpCode: MutableState<String>,
    otpResendKey: MutableState<Int>,
    otpError: MutableState<String?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.login_otp_message, fullPhoneNumber),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
        )
        // An edit is accepted whole or not at all. "123" is stored. "12a" and "1234567" are
        // rejected, leaving the previous value.
        OutlinedTextField(
            value = otpCode.value,
            onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) otpCode.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.register_otp)) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        // The handler is rebuilt only when the view model or phone number changes.
        val onResend = remember(viewModel, fullPhoneNumber) {
            {
                // Clears the old code so it cannot be submitted against the new OTP.
                otpCode.value = ""
                viewModel.sendRegistrationOtp(fullPhoneNumber) { success, msg ->
                    if (success) otpResendKey.value++ else otpError.value = msg
                }
            }
        }
        // The resend key comes from state, so each successful resend passes a new value, e.g. 0
        // becomes 1.
        SmsOtpTimerSection(fullPhoneNumber, viewModel, otpResendKey.value, onResend)
    }
}
