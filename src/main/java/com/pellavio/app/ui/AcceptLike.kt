/*
 * Accepts an incoming like on the server. Only on a successful response is that like removed from
 * the local list and nearby matches reloaded; failures are just logged.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Nutzer A annimmt einen eingehenden Like — erstellt das Match.
 */
internal fun MainViewModel.acceptLike(likeId: String) {
    viewModelScope.launch {
        try {
            val response = apiService.acceptLike(likeId)
            if (response.isSuccessful) {
                _incomingLikes.value = _incomingLikes.value.filter { it.id != likeId }
                loadNearbyMatches()
            }
        } catch (e: Exception) {
            Timber.tag("Nearby").e(e, "acceptLike fehlgeschlagen")
        }
    }
}
