/*
 * Deletes a sticker on the server, then removes it from _myStickers.
 */
package com.pellavio.app.ui

import timber.log.Timber

/** Suspending I/O for [MainViewModel.deleteSticker]. */
internal suspend fun MainViewModel.deleteSticker(stickerId: String) {
    try {
        apiService.deleteSticker(stickerId)
        // Reached whenever the call returns without throwing; an exception skips this and is only
        // logged.
        _myStickers.value = _myStickers.value.filterNot { it.id == stickerId }
    } catch (e: Exception) {
        Timber.tag("Sticker").w("deleteSticker fehlgeschlagen: ${e.message}")
    }
}
