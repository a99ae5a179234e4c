/*
 * Requests a password reset SMS and reports the outcome to onResult as a success flag plus a
 * German user message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ForgotPasswordRequest

suspend fun sendPasswordResetSms(viewModel: MainViewModel, phoneNumber: String, onResult: (Boolean, String) -> Unit) {
    try {
        val resp = viewModel.apiService.sendPasswordResetSms(ForgotPasswordRequest(phoneNumber))
        // A failure status includes the HTTP code in the message.
        if (resp.isSuccessful) onResult(true, "SMS gesendet – bitte prüfe dein Handy.")
        else onResult(false, "Fehler beim Senden (${resp.code()})")
    } catch (e: Exception) {
        // Any exception is caught and reported with its message.
        onResult(false, "Netzwerkfehler: ${e.message}")
    }
}
