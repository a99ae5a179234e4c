/*
 * Shows two clickable rows that start a password reset for the phone number held in
 * forgotResetPhoneE164, one by e-mail and one by confirmation on another device. Each click closes
 * the alternative-verification dialog, resets the state of its chosen flow, opens that flow's
 * dialog and then calls the view model. The view model's callback writes the outcome back into the
 * same MutableState holders, which the owner of those holders reads. The order matters: state is
 * cleared before the dialog opens and the request starts, so the dialog never shows values from an
 * earlier attempt.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.requestPasswordResetEmail

// Choice between resetting the password by e-mail or by confirming on another device.
internal class PasswordResetMethodChooser(
    private val viewModel: MainViewModel,
    private val showAltVerificationDialog: MutableState<Boolean>,
    private val emailResetInput: MutableState<String>,
    private val emailResetError: MutableState<String?>,
    private val emailResetMasked: MutableState<String>,
    private val emailResetNeedsInput: MutableState<Boolean>,
    private val emailResetCode: MutableState<String>,
    private val showEmailResetDialog: MutableState<Boolean>,
    private val emailResetLoading: MutableState<Boolean>,
    private val forgotResetPhoneE164: MutableState<String>,
    private val deviceResetError: MutableState<String?>,
    private val deviceResetRequestId: MutableState<String?>,
    private val showDeviceResetDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Every e-mail field is cleared before the dialog opens, so a second
                        // attempt shows no masked address, code or error left over from the first
                        // one.
                        showAltVerificationDialog.value = false
                        emailResetInput.value = ""
                        emailResetError.value = null
                        emailResetMasked.value = ""
                        emailResetNeedsInput.value = false
                        emailResetCode.value = ""
                        showEmailResetDialog.value = true
                        // Loading is set before the request starts, so the dialog opens in its
                        // waiting state, and the callback always turns it off again.
                        emailResetLoading.value = true
                        viewModel.requestPasswordResetEmail(forgotResetPhoneE164.value, null) { status, maskedOrError ->
                            emailResetLoading.value = false
                            // A "sent" status stores the second value as the masked address.
                            // "need_email" only sets the input flag and ignores the second value.
                            // Any other status shows the second value as the error text.
                            when (status) {
                                "sent" -> emailResetMasked.value = maskedOrError
                                "need_email" -> emailResetNeedsInput.value = true
                                else -> emailResetError.value = maskedOrError
                            }
                        }
                    }
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description because the text beside it labels the row.
                Icon(Icons.Default.Email, contentDescription = null)
                Spacer(Modifier.width(16.dp))
                Text("E-Mail")
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The request id and error are cleared first, so the device dialog opens
                        // with neither set until the callback fills one of them.
                        showAltVerificationDialog.value = false
                        deviceResetError.value = null
                        deviceResetRequestId.value = null
                        showDeviceResetDialog.value = true
                        // A null request id is the only failure signal, and it becomes a fixed
                        // error message. Any non-null id is stored for the dialog.
                        viewModel.requestPasswordResetDevice(forgotResetPhoneE164.value) { requestId ->
                            if (requestId != null) {
                                deviceResetRequestId.value = requestId
                            } else {
                                deviceResetError.value = "Anfrage konnte nicht gesendet werden."
                            }
                        }
                    }
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Devices, contentDescription = null)
                Spacer(Modifier.width(16.dp))
                Text("Per anderem Gerät")
            }
        }
    }
}
