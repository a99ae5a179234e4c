/*
 * Asks the server to flip one user's pre-release access and reports the outcome as a
 * contact-screen message, always written on the main dispatcher.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Admin: Pre-Release-Zugriff eines Nutzers umschalten. */
suspend fun MainViewModel.runTogglePreReleaseAccess(targetUserId: String) {
    try {
        val resp = apiService.adminTogglePreReleaseAccess(targetUserId)
        withContext(Dispatchers.Main) {
            if (resp.isSuccessful) {
                // Only an explicit Boolean true counts as enabled. A missing body, a missing key
                // or a non-Boolean value reports access as disabled.
                val newVal = (resp.body()?.get("has_pre_release_access") as? Boolean) == true
                _contactScreenMessage.value = if (newVal) "Pre-Release-Zugriff aktiviert" else "Pre-Release-Zugriff deaktiviert"
            } else {
                _contactScreenMessage.value = "Aktion fehlgeschlagen (${resp.code()})"
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { _contactScreenMessage.value = "Aktion fehlgeschlagen: ${e.message}" }
    }
}
