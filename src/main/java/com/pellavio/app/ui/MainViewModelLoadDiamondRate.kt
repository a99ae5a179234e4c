/*
 * Fetches the diamond-to-euro rate; a failure keeps the current value.
 */
package com.pellavio.app.ui

import timber.log.Timber

private suspend fun MainViewModel.loadDiamondRate() {
    try {
        val response = apiService.getCreatorDiamondRate()
        // A successful response without a body sets 0.01.
        if (response.isSuccessful) _diamondToEuroRate.value = response.body()?.diamondToEuroRate ?: 0.01
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadDiamondRate fehlgeschlagen: ${e.message}")
    }
}
