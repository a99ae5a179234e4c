/*
 * Saves the profile info text on the server and, only after a successful response, in the user
 * table and the current-user state.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.UpdateProfileRequest

import kotlinx.coroutines.launch

import timber.log.Timber

fun MainViewModel.updateInfo(info: String) = viewModelScope.launch {
    try {
        val user = _currentUser.value ?: return@launch
        // The current name is resent with every profile update.
        val resp = apiService.updateProfile(
            UpdateProfileRequest(name = user.name, bio = info)
        )
        if (!resp.isSuccessful) return@launch
        // The server gets the raw text, but blank text is stored locally as null.
        val updated = user.copy(info = info.ifBlank { null })
        userDao.insertUser(updated)
        _currentUser.value = updated
    } catch (e: Exception) { Timber.tag("MainViewModel").e("updateInfo fehlgeschlagen: ${e.message}") }

}
