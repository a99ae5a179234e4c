package com.pellavio.app.ui

import kotlinx.coroutines.flow.update

/**
 * Prueft den Like-Status eines Status von der API und aktualisiert
 * _likedStatusIds-StateFlow (atomar).
 */
suspend fun MainViewModel.checkStatusLiked(statusId: String) {
    try {
        val response = apiService.isStatusLiked(statusId)
        if (response.isSuccessful) {
            // Optimistisches UI (_pendingLikeIds) hat Vorrang ueber Server-Antwort
            if (statusId in _pendingLikeIds) return
            // A missing body or key counts as not liked.
            val liked = response.body()?.get("liked") ?: false
            _likedStatusIds.update { current ->
                if (liked) current + statusId else current - statusId
            }
        }
    } catch (_: Exception) {}
}
