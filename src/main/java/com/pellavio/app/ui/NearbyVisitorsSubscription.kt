/*
 * Unlocks the nearby-visitors subscription through the API and, on success, stores the user's new
 * Styx balance, flags the subscription and reloads visitors before calling onSuccess; failures
 * reach onError as short German messages.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.runSubscribeToNearbyVisitors(onSuccess: () -> Unit, onError: (String) -> Unit) {
    try {
        val resp = apiService.subscribeToNearbyVisitors()
        if (resp.isSuccessful) {
            // Styx-Kontostand aus der Antwort lokal aktualisieren, damit die lokale DB
            // und der aktuelle Nutzer sofort den neuen Stand zeigen.
            val body = resp.body()
            val remaining = (body?.get("styx_remaining") as? Number)?.toInt()
            _currentUser.value?.let { me ->
                val updated = me.copy(styx = remaining ?: (me.styx - 300))
                userDao.insertUser(updated)
                _currentUser.value = updated
            }
            _hasVisitorsSubscription.value = true
            loadNearbyProfileVisitors()
            onSuccess()
        } else {
            val errMsg = resp.errorBody()?.string() ?: ""
            onError(if (errMsg.contains("Styx")) "Nicht genug Styx (300 benötigt)" else "Fehler beim Freischalten")
        }
    } catch (e: Exception) {
        onError("Netzwerkfehler")
    }
}
