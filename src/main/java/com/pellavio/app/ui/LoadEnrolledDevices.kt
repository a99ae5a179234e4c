/*
 * Fetches the enrolled devices from the API and publishes them to _enrolledDevices, logging any
 * exception.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadEnrolledDevices() {
    try {
        val response = apiService.getDevices()
        if (response.isSuccessful) {
            // A successful response with no body clears the list instead of keeping the old
            // devices.
            val devices = response.body()?.devices ?: emptyList()
            _enrolledDevices.value = devices
        }
    } catch (e: Exception) {
        Timber.e(e, "Fehler beim Laden der UMK-Geräte")
    }
}
