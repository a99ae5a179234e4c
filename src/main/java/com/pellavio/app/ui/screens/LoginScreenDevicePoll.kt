/*
 * Polls the view model every three seconds for a device-approved password reset and turns each
 * returned state string into dialog state. An approval token opens the new-password dialog, and a
 * denial or expiry sets an error. Any other string keeps the loop going.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.delay

/** Polls password-reset device mode until approved, denied, expired, or canceled. */
internal suspend fun loginScreenDevicePoll(
    viewModel: MainViewModel,
    currentDeviceReqId: String,
    showDeviceResetDialog: MutableState<Boolean>,
    deviceResetError: MutableState<String?>,
    forgotResetToken: MutableState<String?>,
    showForgotNewPasswordDialog: MutableState<Boolean>,
) {
    if (!showDeviceResetDialog.value || deviceResetError.value != null) return
    var state = viewModel.pollPasswordResetDevice(currentDeviceReqId)
    while (true) {
        when {
            state.startsWith("approved:") -> {
                // The text after the prefix becomes the reset token; for example, "approved:abc"
                // stores "abc".
                forgotResetToken.value = state.removePrefix("approved:")
                showDeviceResetDialog.value = false
                showForgotNewPasswordDialog.value = true
                return
            }
            state == "denied" -> {
                deviceResetError.value = "Die Anfrage wurde auf dem anderen Gerät abgelehnt."
                return
            }
            state == "expired" -> {
                deviceResetError.value = "Die Anfrage ist abgelaufen. Bitte erneut versuchen."
                return
            }
        }
        delay(3000L)
        // Rechecks after each wait, so closing the dialog or setting an error during the delay
        // ends the loop before another request is sent.
        if (!showDeviceResetDialog.value || deviceResetError.value != null) return
        state = viewModel.pollPasswordResetDevice(currentDeviceReqId)
    }
}
