/*
 * Posts the phone number and e-mail code from the view model's scope. onResult gets true plus the
 * reset token, or false plus a German message with the HTTP status or exception text.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.PasswordResetEmailVerifyRequest
import kotlinx.coroutines.launch

// ─── E-Mail-Reset: Code verifizieren → reset_token zurückgeben ────────────

fun MainViewModel.verifyPasswordResetEmailCode(
        phoneNumber: String,
        code: String,
        onResult: (Boolean, String) -> Unit
    ) {
    viewModelScope.launch {
        try {
            val resp = apiService.verifyPasswordResetEmailCode(
                PasswordResetEmailVerifyRequest(phoneNumber, code)
            )
            if (resp.isSuccessful) {
                // A body that is not a map or lacks a string reset_token still counts as success,
                // with an empty token.
                val token = (resp.body() as? Map<*, *>)?.get("reset_token") as? String ?: ""
                onResult(true, token)
            } else onResult(false, "Ungültiger Code (${resp.code()})")
        } catch (e: Exception) {
            onResult(false, "Netzwerkfehler: ${e.message}")
        }
    }
}
