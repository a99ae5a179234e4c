/*
 * Confirms a password-reset code for a phone number from the view model's scope. onResult gets
 * true with the reset token, or false with the HTTP status or exception message.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.VerifyResetCodeRequest
import kotlinx.coroutines.launch

// ─── Passwort-Reset: Code bestätigen ─────────────────────────────────────

fun MainViewModel.verifyResetCode(
    phoneNumber: String,
    code: String,
    onResult: (Boolean, String) -> Unit
) {
    viewModelScope.launch {
        try {
            val resp = apiService.verifyResetCode(VerifyResetCodeRequest(phoneNumber, code))
            if (resp.isSuccessful) {
                // A non-map body or missing token yields success with an empty string.
                val token = (resp.body() as? Map<*, *>)?.get("reset_token") as? String ?: ""
                onResult(true, token)
            } else onResult(false, "Ungültiger Code (${resp.code()})")
        } catch (e: Exception) {
            onResult(false, "Netzwerkfehler: ${e.message}")
        }
    }
}
