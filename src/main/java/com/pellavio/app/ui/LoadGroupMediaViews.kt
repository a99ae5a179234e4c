/*
 * Fetches the media views for one group message and replaces _groupMediaViews with that list.
 */
package com.pellavio.app.ui

internal suspend fun MainViewModel.loadGroupMediaViews(groupId: String, messageId: String) {
    try {
        val response = apiService.getGroupMediaViews(groupId, messageId)
        if (response.isSuccessful) {
            // A null body gives an empty list, and an unsuccessful response leaves the previous
            // list.
            _groupMediaViews.value = response.body() ?: emptyList()
        }
    } catch (e: Exception) {
        // Fehler werden stillschweigend ignoriert
    }
}
