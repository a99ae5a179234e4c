/*
 * Replaces incoming likes with the server list, or an empty list for a null body, while failures
 * keep the old value.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.loadIncomingLikes() {
    try {
        val response = apiService.getIncomingLikes()
        if (response.isSuccessful) {
            _incomingLikes.value = response.body() ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Nearby").e(e, "loadIncomingLikes fehlgeschlagen")
    }
}
