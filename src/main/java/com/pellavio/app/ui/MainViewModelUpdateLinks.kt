/*
 * Updates the profile links string on the server and, after a successful response, locally in the
 * user table and the current-user state.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.UpdateProfileRequest

import kotlinx.coroutines.launch

import timber.log.Timber

fun MainViewModel.updateLinks(links: String) = viewModelScope.launch {
    try {
        val user = _currentUser.value ?: return@launch
        val resp = apiService.updateProfile(
            UpdateProfileRequest(name = user.name, links = links)
        )
        if (!resp.isSuccessful) return@launch
        // Blank links are sent as given but stored locally as null.
        val updated = user.copy(links = links.ifBlank { null })
        userDao.insertUser(updated)
        _currentUser.value = updated
    } catch (e: Exception) { Timber.tag("MainViewModel").e("updateLinks fehlgeschlagen: ${e.message}") }

}
