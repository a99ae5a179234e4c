package com.pellavio.app.ui

import com.pellavio.app.data.network.FamilyPinVerifyRequest
import timber.log.Timber

/**
 * Prüft die Familienmodus-PIN beim Server; [onResult] erhält true nur, wenn
 * der Server `"valid": true` liefert, sonst (auch bei Fehlern) false.
 */
internal suspend fun MainViewModel.verifyFamilyPinRequest(pin: String, onResult: (Boolean) -> Unit) {
    try {
        val resp = apiService.verifyFamilyPin(FamilyPinVerifyRequest(pin))
        if (resp.isSuccessful) {
            val body = resp.body()
            val isValid = body?.get("valid") == true
            onResult(isValid)
        } else {
            onResult(false)
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_FAMILY").e(e, "verifyFamilyPin fehlgeschlagen")
        onResult(false)
    }
}
