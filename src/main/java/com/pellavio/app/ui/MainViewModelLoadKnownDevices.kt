/*
 * Loads the devices field of the response into state, or an empty list when the body or field is
 * null, and failures are only logged.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.loadKnownDevices() {
    try {
        val response = apiService.getKnownDevices()
        if (response.isSuccessful) {
            val body = response.body()
            _knownDevices.value = body?.devices ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.e(e, "Fehler beim Laden der bekannten Geräte")
    }
}
