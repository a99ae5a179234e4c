/*
 * Runs a GIPHY emoji search for the trimmed query and publishes the results, raising the loading
 * flag it shares with the GIF and sticker searches.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Emoji-Suche via GIPHY. */
suspend fun MainViewModel.searchEmojis(key: String, query: String) {
    _giphyLoading.value = true
    try {
        val resp = giphyService.emojiSearch(key, query.trim())
        if (resp.isSuccessful) {
            // A successful reply with no body sets an empty list; an unsuccessful reply keeps the
            // earlier results.
            _searchedEmojis.value = resp.body()?.data ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Giphy").w("Emoji-Suche fehlgeschlagen: ${e.message}")
    } finally {
        _giphyLoading.value = false
    }
}
