/*
 * Unlinks a device on the server, filtering the cached list only on success; otherwise a status
 * message is set.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.removeLinkedDeviceRequest(deviceId: String) {
    try {
        val resp = apiService.removeLinkedDevice(deviceId)
        if (resp.isSuccessful) _linkedDevices.value = _linkedDevices.value.filter { it.id != deviceId }
        else _statusMessage.value = "Fehler beim Trennen des Geräts."
    } catch (e: Exception) { _statusMessage.value = "Verbindungsfehler." }
}
