/*
 * Asks the server to send a one-time code to phoneE164, keeping the loading flag set while the
 * request runs and passing success plus a message to onResult.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.PhoneOtpRequest

import kotlinx.coroutines.launch

import org.json.JSONObject

fun MainViewModel.sendPhoneChangeOtp(phoneE164: String, onResult: (Boolean, String) -> Unit) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            val response = apiService.sendPhoneOtp(PhoneOtpRequest(phone_e164 = phoneE164))
            if (response.isSuccessful) {
                onResult(true, "SMS gesendet")
            } else {
                // Uses the JSON "detail" field of the error body; a missing, non-JSON or
                // detail-less body falls back to a code message such as "Fehler beim Senden
                // (429)".
                val detail = response.errorBody()?.string()?.let {
                    try {
                        JSONObject(it).optString("detail", "Fehler beim Senden (${response.code()})")
                    } catch (_: Exception) { "Fehler beim Senden (${response.code()})" }
                } ?: "Fehler beim Senden (${response.code()})"
                onResult(false, detail)
            }
        } catch (e: Exception) {
            onResult(false, e.message ?: "Netzwerkfehler")
        } finally {
            _isLoading.value = false
        }
    }
}
