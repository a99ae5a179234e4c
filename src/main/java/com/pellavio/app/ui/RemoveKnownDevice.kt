/*
 * Deletes a known device on the server and removes it from the in-memory list only after a
 * successful response.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.removeKnownDeviceRequest(deviceId: String) {
    try {
        val resp = apiService.removeKnownDevice(deviceId)
        if (resp.isSuccessful) _knownDevices.value = _knownDevices.value.filter { it.id != deviceId }
        else _statusMessage.value = "Gerät konnte nicht entfernt werden."
    } catch (e: Exception) { _statusMessage.value = "Verbindungsfehler." }
}
