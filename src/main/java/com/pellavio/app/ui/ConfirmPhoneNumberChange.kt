/*
 * Completes a phone number change by sending the number and code to the server and, on success,
 * marking the cached user as phone-verified in the database and in _currentUser. It then runs the
 * key upload and network registration on the IO dispatcher and reports the outcome through
 * onResult. Any rejection or exception reports false with a message.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.PhoneOtpConfirmRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Schließt die Nummeränderung ab: OTP bestätigen → Nutzer als verifiziert speichern → Ergebnis melden.
 */
fun MainViewModel.confirmPhoneNumberChange(
    phoneE164: String,
    code: String,
    onResult: (success: Boolean, message: String) -> Unit
) {
    viewModelScope.launch {
        _isLoading.value = true
        try {
            val resp = apiService.confirmPhoneOtp(PhoneOtpConfirmRequest(phoneE164, code))
            val body = if (resp.isSuccessful) resp.body() else null
            if (body == null || !body.success) {
                val err = resp.errorBody()?.string().orEmpty()
                val msg = try {
                    // A successful response whose success flag is false has no error body, so err
                    // is empty. JSONObject("") then throws, and the fixed fallback message is
                    // used.
                    JSONObject(err).optString("detail", "Falscher oder abgelaufener Code.")
                } catch (_: Exception) {
                    "Falscher oder abgelaufener Code."
                }
                onResult(false, msg)
                return@launch
            }

            val current = _currentUser.value
            // With no cached user nothing is stored, but the flow still goes on to the key steps
            // and reports success.
            val updated = current?.copy(isPhoneVerified = true)
            if (updated != null) {
                userDao.insertUser(updated)
                _currentUser.value = updated
            }

            withContext(Dispatchers.IO) {
                uploadEcdhKeyAfterPhoneChange()
                PqIdentityRegistrar.run {
                    ensureRegisteredForNetwork(this@confirmPhoneNumberChange)
                }
            }

            val msg = "Nummer erfolgreich geändert"
            _contactScreenMessage.value = msg
            onResult(true, msg)
        } catch (e: Exception) {
            onResult(false, e.message ?: "Netzwerkfehler")
        } finally {
            // This runs after the early return and after exceptions as well, so the loading flag
            // is always cleared.
            _isLoading.value = false
        }
    }
}
