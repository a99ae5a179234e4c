/*
 * Launches a coroutine in viewModelScope that replaces _userPlaylists with the fetched list.
 * Failures are ignored and keep the old value, and a null body gives an empty list.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.loadUserPlaylists() {
    viewModelScope.launch {
        try {
            val resp = apiService.getUserPlaylists()
            if (resp.isSuccessful) _userPlaylists.value = resp.body() ?: emptyList()
        } catch (_: Exception) {}
    }
}
