/*
 * Sends the phone number and message as plain-text request bodies to create an OTP support ticket,
 * reporting the outcome only through the callback.
 */
package com.pellavio.app.ui

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sendet ein OTP-Support-Ticket mit Telefonnummer und Nachricht als Text-Parts.
 */
internal suspend fun MainViewModel.submitOtpSupportTicket(
        phoneNumber: String,
        message: String,
        onResult: (success: Boolean, message: String) -> Unit,
    ) {
        try {
            val textMedia = "text/plain".toMediaTypeOrNull()
            val resp = apiService.createOtpSupportTicket(
                phoneNumber.toRequestBody(textMedia),
                message.toRequestBody(textMedia),
            )
            // A non-2xx response passes its status code, e.g. "Server-Fehler (500)"; exceptions
            // pass their message or a fallback.
            if (resp.isSuccessful) onResult(true, "Ticket erstellt – wir melden uns bei dir.")
            else                   onResult(false, "Server-Fehler (${resp.code()})")
        } catch (e: Exception) {
            onResult(false, e.message ?: "Unbekannter Fehler")
        }
    }
