/*
 * On a failed response or an exception, _myStickers keeps its old value, and exceptions only
 * produce a warning log.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Eigene Sticker laden — füllt `_myStickers`. */
internal suspend fun MainViewModel.loadMyStickers() {
    try {
        val response = apiService.getMyStickers()
        if (response.isSuccessful) {
            _myStickers.value = response.body() ?: emptyList()
        }
    } catch (e: Exception) {
        Timber.tag("Sticker").w("loadMyStickers fehlgeschlagen: ${e.message}")
    }
}
