package com.pellavio.app.ui

import timber.log.Timber

/**
 * Loads trending emoji GIFs into _emojiGifs while _giphyLoading is true; a failed response keeps
 * the old list.
 */
internal suspend fun MainViewModel.loadEmojiGifs(key: String) {
    _giphyLoading.value = true
    try {
        val resp = giphyService.emojiTrending(key)
        if (resp.isSuccessful) {
            _emojiGifs.value = resp.body()?.data ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Giphy").w("Emoji-Load fehlgeschlagen: ${e.message}")
    } finally {
        // Cleared in finally, so the flag resets after success, HTTP error or exception.
        _giphyLoading.value = false
    }
}
