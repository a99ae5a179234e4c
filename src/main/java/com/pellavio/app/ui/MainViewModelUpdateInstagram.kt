/*
 * Updates the Instagram handle on the server, then in the user table and the current-user state
 * once the response succeeds; errors are only logged.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.UpdateProfileRequest

import kotlinx.coroutines.launch

import timber.log.Timber

fun MainViewModel.updateInstagram(value: String) = viewModelScope.launch {
    try {
        val user = _currentUser.value ?: return@launch
        // Blank input becomes null for both the request and the local copy, unlike info and links.
        val v = value.ifBlank { null }
        val resp = apiService.updateProfile(
            UpdateProfileRequest(name = user.name, instagram = v)
        )
        if (!resp.isSuccessful) return@launch
        val updated = user.copy(instagram = v)
        userDao.insertUser(updated)
        _currentUser.value = updated
    } catch (e: Exception) { Timber.tag("MainViewModel").e("updateInstagram fehlgeschlagen: ${e.message}") }

}
