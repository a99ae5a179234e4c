/*
 * Loads the creator's content list, rewrites each media URL to absolute form, and publishes the
 * result; errors are only logged.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadCreatorContent() {
    try {
        val response = apiService.getCreatorContent()
        if (response.isSuccessful) {
            // A null body yields an empty list, and items whose media URL is null keep it null.
            _creatorContent.value = response.body()?.map { item ->
                item.copy(mediaUrl = item.mediaUrl?.let { toAbsoluteUrl(it) })
            } ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadCreatorContent fehlgeschlagen: ${e.message}")
    }
}
