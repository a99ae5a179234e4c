/*
 * Submits a reset token and a new password to the server and reports success or failure through
 * onResult with a user-facing German message. An HTTP error includes the status code, and any
 * thrown exception becomes a network-error message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ResetPasswordRequest

suspend fun MainViewModel.resetPasswordWithToken(resetToken: String, newPassword: String, onResult: (Boolean, String) -> Unit) {
        try {
            val response = apiService.resetPasswordWithToken(ResetPasswordRequest(resetToken = resetToken, newPassword = newPassword))
            if (response.isSuccessful) {
                onResult(true, "Passwort erfolgreich geändert. Bitte einloggen.")
            } else {
                onResult(false, "Reset fehlgeschlagen (${response.code()})")
            }
        } catch (e: Exception) {
            onResult(false, "Netzwerkfehler: ${e.message}")
        }
    }
