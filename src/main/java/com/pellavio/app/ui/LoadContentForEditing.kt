/*
 * Fetches one creator content item by id into the editor state, and only logs any failure.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadContentForEditing(contentId: String) {
    try {
        val response = apiService.getCreatorContentById(contentId)
        // An unsuccessful response leaves the earlier editor value unchanged.
        if (response.isSuccessful) _contentEditorContent.value = response.body()
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadContentForEditing fehlgeschlagen: ${e.message}")
    }
}
