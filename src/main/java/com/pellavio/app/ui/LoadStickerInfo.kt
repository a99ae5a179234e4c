/*
 * Looks up a sticker's creator username and passes it to the callback on the main dispatcher, or
 * null on any failure.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.loadStickerInfo(url: String, onResult: (String?) -> Unit) {
    try {
        val response = apiService.getStickerInfo(url)
        val username = if (response.isSuccessful) response.body()?.creatorUsername else null
        withContext(Dispatchers.Main) { onResult(username) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onResult(null) }
    }
}
