/*
 * Fetches a creator's live info and hands it to a callback on the main dispatcher, passing null if
 * the call throws.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorLiveInfoResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun MainViewModel.loadCreatorLiveInfo(
    creatorId: String,
    onResult: (CreatorLiveInfoResponse?) -> Unit
) {
    try {
        val response = apiService.getCreatorLiveInfo(creatorId)
        // An unsuccessful response also reaches the callback as null.
        val body = if (response.isSuccessful) response.body() else null
        // Switching to Main lets the callback touch UI state.
        withContext(Dispatchers.Main) { onResult(body) }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadCreatorLiveInfo fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onResult(null) }
    }
}
