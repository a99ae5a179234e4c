/*
 * Ends the current stream through the API and, on success, updates local state and reloads the
 * "spark" and "content" feeds. The callback always runs on the Main dispatcher.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.endStream(onResult: (Boolean) -> Unit) {
    try {
        val resp = apiService.endStream()
        if (resp.isSuccessful) {
            val prof = _creatorProfile.value
            _vipFeed.value = _vipFeed.value.filter { !it.isLive }
            _creatorProfile.value = prof?.copy(isLive = false)
            loadVipFeed(category = "spark")
            loadVipFeed(category = "content")
        }
        withContext(kotlinx.coroutines.Dispatchers.Main) { onResult(resp.isSuccessful) }
    } catch (e: Exception) {
        // Any exception is reported as false, even if the server call had already succeeded.
        withContext(kotlinx.coroutines.Dispatchers.Main) { onResult(false) }
    }
}
