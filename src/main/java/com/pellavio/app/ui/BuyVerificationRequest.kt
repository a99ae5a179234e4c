/*
 * Buys the verification badge via the API, then marks the cached user verified, deducts 5000 Styx
 * locally, persists the user and reports to onResult on the main thread.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.buyVerificationRequest(onResult: (success: Boolean, error: String?) -> Unit) {
    try {
        val resp = apiService.buyVerification()
        if (!resp.isSuccessful) {
            // 400 means the user is already verified, and 402 means too little Styx.
            val err = when (resp.code()) {
                400 -> "Du bist bereits verifiziert."
                402 -> "Nicht genug Styx. Du benötigst 5000 Styx."
                else -> "Fehler: ${resp.code()}"
            }
            withContext(Dispatchers.Main) { onResult(false, err) }
            return
        }
        _currentUser.value?.let { u ->
            val updated = u.copy(styx = maxOf(0, u.styx - 5000), isVerified = true)
            userDao.insertUser(updated)
            _currentUser.value = updated
        }
        withContext(Dispatchers.Main) { onResult(true, "Verifizierungshaken erfolgreich erworben!") }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onResult(false, "Verbindungsfehler: ${e.message}") }
    }
}
