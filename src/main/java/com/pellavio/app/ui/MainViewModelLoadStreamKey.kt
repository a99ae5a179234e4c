/*
 * Fetches the live stream key from the API, caches the body in _liveStreamKeyInfo on success, and
 * reports the body or null to onResult on the main dispatcher.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.LiveStreamKeyResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun MainViewModel.loadStreamKey(onResult: (LiveStreamKeyResponse?) -> Unit) {
    try {
        val response = apiService.getStreamKey()
        if (response.isSuccessful) {
            val body = response.body()
            // A successful response with no body stores and passes null.
            _liveStreamKeyInfo.value = body
            withContext(Dispatchers.Main) {
                onResult(body)
            }
        } else {
            withContext(Dispatchers.Main) {
                onResult(null)
            }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadStreamKey fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) {
            onResult(null)
        }
    }
}
