/*
 * Looks up the sparks that share a sound with the given spark and hands them to a callback on the
 * main thread.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.fetchSparksBySound(sparkId: String, onResult: (List<CreatorContentResponse>) -> Unit) {
    try {
        val response = apiService.getSparksBySound(sparkId)
        // A non-successful response or a null body both give an empty list.
        val sparks = if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
        withContext(Dispatchers.Main) { onResult(sparks) }
    } catch (e: Exception) {
        // Exceptions also report an empty list, so the caller gets a result rather than an error.
        withContext(Dispatchers.Main) { onResult(emptyList()) }
    }
}
