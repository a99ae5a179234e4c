/*
 * Loads trending stickers for the given key into _stickerGifs, using the same _giphyLoading flag
 * as the GIF loader.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.loadTrendingStickers(key: String) {
    _giphyLoading.value = true
    try {
        val response = giphyService.stickersTrending(key)
        if (response.isSuccessful) {
            _stickerGifs.value = response.body()?.data ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Giphy").w("Sticker-Load fehlgeschlagen: ${e.message}")
    } finally {
        // The flag is cleared in finally, so an exception still lowers it.
        _giphyLoading.value = false
    }
}
