/*
 * Asks the server to send a password-reset email for a phone number and email address. It reports
 * the outcome through onResult as a status and a second string: the masked email on success, or an
 * error message otherwise.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.PasswordResetEmailRequest

/** Passwort-Reset: E-Mail anfordern */

suspend fun MainViewModel.requestPasswordResetEmail(phoneNumber: String, email: String, onResult: (String, String) -> Unit) {
        try {
            val response = apiService.requestPasswordResetEmail(PasswordResetEmailRequest(phoneNumber = phoneNumber, email = email))
            if (response.isSuccessful) {
                val body = response.body()
                // A null body or missing keys still count as success, with the status falling back
                // to "sent" and the masked email to an empty string.
                onResult(body?.get("status") ?: "sent", body?.get("masked_email") ?: "")
            } else {
                onResult("error", "Fehler beim Senden (${response.code()})")
            }
        } catch (e: Exception) {
            onResult("error", "Netzwerkfehler: ${e.message}")
        }
    }
