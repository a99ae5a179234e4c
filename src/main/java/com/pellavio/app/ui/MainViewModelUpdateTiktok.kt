/*
 * Pushes a TikTok value to the server, then on success stores the updated user locally and
 * republishes it; a blank value becomes null in both places.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.UpdateProfileRequest
import timber.log.Timber

internal suspend fun MainViewModel.updateTiktok(value: String) {
    try {
        // With no current user, nothing is sent.
        val user = _currentUser.value ?: return
        val resp = apiService.updateProfile(
            UpdateProfileRequest(user.name, tiktok = value.ifBlank { null })
        )
        if (resp.isSuccessful) {
            val updated = user.copy(tiktok = value.ifBlank { null })
            userDao.insertUser(updated)
            _currentUser.value = updated
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("updateTiktok fehlgeschlagen: ${e.message}")
    }
}
