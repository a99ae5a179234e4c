/*
 * Asks the server to send a one-time code to an E.164 phone number and reports the outcome through
 * the model's loading and status values.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.PhoneOtpRequest

/** Sendet einen OTP-Code an eine Telefonnummer. */
suspend fun sendPhoneOtp(model: MainViewModel, phoneE164: String) {
    model._isLoading.value = true
    try {
        val resp = model.apiService.sendPhoneOtp(PhoneOtpRequest(phoneE164))
        // A null status message means success.
        model._statusMessage.value = if (resp.isSuccessful) null else "Fehler beim Senden (${resp.code()})"
    } catch (e: Exception) {
        model._statusMessage.value = "Netzwerkfehler: ${e.message}"
    } finally {
        // Clears the loading flag whether the request succeeds, fails or throws.
        model._isLoading.value = false
    }
}
