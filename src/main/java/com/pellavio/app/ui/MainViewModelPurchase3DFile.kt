/*
 * Sends a purchase request for a 3D-file message and reports the outcome through callbacks. HTTP
 * errors, a missing body or success=false go to onError. Otherwise the returned balance is stored
 * via userDao and set on the current user before onSuccess runs.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Kauf einer 3D-Datei. Bei Erfolg wird das Guthaben des aktuellen Nutzers aktualisiert und onSuccess aufgerufen. */
fun MainViewModel.purchase3DFile(
    messageId: String,
    onSuccess: (newBalance: Int) -> Unit,
    onError: (String) -> Unit
) {
    viewModelScope.launch {
        try {
            val res = apiService.purchase3DFile(mapOf("message_id" to messageId))
            if (!res.isSuccessful) {
                onError("Fehler ${res.code()}")
                return@launch
            }
            val body = res.body()
            if (body == null || !body.success) {
                onError(body?.message ?: "Zahlung fehlgeschlagen")
                return@launch
            }
            val newBalance = body.newBalance
            // With no current user loaded, nothing is persisted, yet onSuccess still receives the
            // new balance.
            _currentUser.value?.let { user ->
                val updated = user.copy(styx = newBalance)
                userDao.insertUser(updated)
                _currentUser.value = updated
            }
            onSuccess(newBalance)
        } catch (e: Exception) {
            onError(e.message ?: "Unbekannter Fehler")
        }
    }
}
