/*
 * Shows the new-device verification step: a short notice, a code field bound to the caller's
 * smsCode holder and, once a NewDeviceState exists, an SmsOtpTimerSection. All state lives in
 * holders passed in by the caller. This class reads them and writes only smsCode. Resending clears
 * the typed code and repeats viewModel.login with the number and password kept in the current
 * device state.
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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavio.app.data.network.NewDeviceState
import com.pellavio.app.ui.MainViewModel

internal class NewDeviceContent(
    private val viewModel: MainViewModel,
    private val smsCode: MutableState<String>,
    private val newDeviceState: State<NewDeviceState?>,
    private val resendKey: MutableState<Int>,
    private val rememberMe: State<Boolean>,
    private val autoLogin: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(space = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Du meldest dich von einem neuen Gerät an. Ein Verifizierungscode wurde per SMS an deine hinterlegte Nummer gesendet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            OutlinedTextField(
                value = smsCode.value,
                onValueChange =
                    remember {
                        { code: String ->
                            // Accept at most six digits
                            if (code.length <= 6 && code.all(Char::isDigit)) {
                                smsCode.value = code
                            }
                        }
                    },
                label = { Text("Verifizierungscode") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            val deviceState = newDeviceState.value
            // A null state means no new-device login is pending, so only the notice and the code
            // field are shown.
            if (deviceState != null) {
                val fakeNumber = deviceState.fakeNumber
                // Reading resendKey.value here makes this block recompose when the caller changes
                // it, and the new value reaches the timer section as resetKey.
                val value = resendKey.value
                val viewModel = viewModel
                SmsOtpTimerSection(
                    phoneNumber = fakeNumber,
                    viewModel = viewModel,
                    resetKey = value,
                    onResend =
                        remember(viewModel, deviceState) {
                            {
                                // The field is emptied before the login call, leaving it blank for
                                // the next code.
                                smsCode.value = ""
                                viewModel.login(deviceState.fakeNumber, deviceState.password, rememberMe.value, autoLogin.value)
                            }
                        },
                )
            }
        }
    }
}
