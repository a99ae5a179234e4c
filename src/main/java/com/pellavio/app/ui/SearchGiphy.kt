/*
 * Runs a GIPHY GIF search for the trimmed query, sets the loading flag during the request and
 * stores the returned list.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** GIF-Suche via GIPHY. */
suspend fun MainViewModel.searchGiphy(key: String, query: String) {
    _giphyLoading.value = true
    try {
        val resp = giphyService.search(key, query.trim())
        if (resp.isSuccessful) {
            _searchedGifs.value = resp.body()?.data ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Giphy").w("Suche fehlgeschlagen: ${e.message}")
    } finally {
        // Runs in finally so the flag is cleared even when the request throws.
        _giphyLoading.value = false
    }
}
