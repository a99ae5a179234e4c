/*
 * Sets a child's family PIN on the server, posting a confirmation to shared family state on
 * success and an error text with status or exception otherwise.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.FamilySetPinRequest

suspend fun MainViewModel.setFamilyPin(childId: String, pin: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
    try {
        val resp = apiService.setFamilyPin(childId, FamilySetPinRequest(pin))
        if (resp.isSuccessful) { _familyMessage.value = "PIN gesetzt"; onSuccess() }
        else onError("Fehler beim PIN-Setzen (${resp.code()})")
    } catch (e: Exception) {
        onError("Netzwerkfehler: ${e.message}")
    }
}
