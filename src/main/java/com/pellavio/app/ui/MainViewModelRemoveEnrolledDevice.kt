/*
 * Removes a device server-side; success drops it from the local list, while refusal or exception
 * sets a status message.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.removeEnrolledDeviceWork(deviceId: String) { try { val resp = apiService.removeDevice(deviceId); if (resp.isSuccessful) _enrolledDevices.value = _enrolledDevices.value.filter { it.deviceId != deviceId } else _statusMessage.value = "Gerät konnte nicht entfernt werden." } catch (_: Exception) { _statusMessage.value = "Verbindungsfehler." } }
