/*
 * Pushes a new admin diamond-to-euro rate to the server using the stored token and reports success
 * or failure through onResult.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.DiamondRateRequest
import timber.log.Timber

suspend fun MainViewModel.setDiamondRate(rate: Double, onResult: (Boolean) -> Unit) {
    try {
        val token = tokenManager.getToken() ?: run { onResult(false); return }
        val resp = apiService.setAdminDiamondRate("Bearer $token", DiamondRateRequest(rate))
        if (resp.isSuccessful) {
            // The rate echoed by the server wins; a missing body or field keeps the requested
            // rate.
            _diamondToEuroRate.value = resp.body()?.diamondToEuroRate ?: rate
            onResult(true)
        } else {
            onResult(false)
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("setDiamondRate fehlgeschlagen: ${e.message}")
        onResult(false)
    }
}
