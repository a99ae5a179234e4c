/*
 * Buys stealth screenshots via the API, updates the screenshot count and the cached user's Styx
 * balance, and reports the result to onResult on the main thread.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.buyStealthScreenshotsRequest(onResult: (success: Boolean, notEnoughStyx: Boolean, error: String?) -> Unit) {
    try {
        val resp = apiService.buyStealthScreenshots()
        if (!resp.isSuccessful) {
            // Only 402 sets notEnoughStyx; any other failure code gives a generic error.
            val notEnough = resp.code() == 402
            val err = if (notEnough) "Nicht genug Styx. Du benötigst 1000 Styx." else "Fehler: ${resp.code()}"
            withContext(Dispatchers.Main) { onResult(false, notEnough, err) }
            return
        }
        val body = resp.body()
        val newScreenshots = (body?.get("remaining") as? Number)?.toInt()
        val newStyx = (body?.get("styx") as? Number)?.toInt()
        // A missing or non-numeric remaining field leaves the count unchanged.
        if (newScreenshots != null) _stealthScreenshots.value = newScreenshots
        _currentUser.value?.let { u ->
            val updated = u.copy(styx = newStyx ?: maxOf(0, u.styx - 1000))
            userDao.insertUser(updated)
            _currentUser.value = updated
        }
        withContext(Dispatchers.Main) { onResult(true, false, null) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onResult(false, false, "Verbindungsfehler: ${e.message}") }
    }
}
