/*
 * Runs a GIPHY sticker search for the trimmed query and publishes the results, toggling the shared
 * loading flag around the call.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Sticker-Suche via GIPHY. */
suspend fun MainViewModel.searchStickers(key: String, query: String) {
    _giphyLoading.value = true
    try {
        // Trimming means " cat " and "cat" send the same query.
        val resp = giphyService.stickersSearch(key, query.trim())
        if (resp.isSuccessful) {
            _searchedStickers.value = resp.body()?.data ?: emptyList()
        }
    } catch (e: Exception) {
        // Errors are only logged and not rethrown, so the caller sees no failure.
        Timber.tag("Giphy").w("Sticker-Suche fehlgeschlagen: ${e.message}")
    } finally {
        _giphyLoading.value = false
    }
}
