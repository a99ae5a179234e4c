/*
 * Reads the remaining stealth screenshot count and, when the response carries a numeric styx
 * value, syncs it into the stored and current user.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.loadStealthScreenshots() {
    try {
        val resp = apiService.getStealthScreenshots()
        if (!resp.isSuccessful) return
        val body = resp.body() ?: return
        // A missing or non-numeric remaining entry becomes 0.
        _stealthScreenshots.value = (body["remaining"] as? Number)?.toInt() ?: 0

        // Styx aus Response extrahieren und in DB + StateFlow syncen
        val newStyx = (body["styx"] as? Number)?.toInt() ?: return
        val user = _currentUser.value ?: return
        // An unchanged styx value skips the database write.
        if (user.styx == newStyx) return
        val updated = user.copy(styx = newStyx)
        userDao.insertUser(updated)
        _currentUser.value = updated
    } catch (_: Exception) {}
}
