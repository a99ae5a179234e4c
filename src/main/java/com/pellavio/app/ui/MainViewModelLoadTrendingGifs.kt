/*
 * Loads trending GIFs for the given key into _trendingGifs while _giphyLoading is raised.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.loadTrendingGifs(key: String) {
    _giphyLoading.value = true
    try {
        val response = giphyService.trending(key)
        // A non-successful response keeps the previous list, and a null body gives an empty list.
        if (response.isSuccessful) {
            _trendingGifs.value = response.body()?.data ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Giphy").w("Trending-Load fehlgeschlagen: ${e.message}")
    } finally {
        _giphyLoading.value = false
    }
}
