/*
 * Fetches a creator's public profile and passes the outcome to onResult on the main dispatcher,
 * whether the request succeeds or fails.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.PublicCreatorProfileResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.loadPublicCreatorProfile(
    creatorId: String,
    onResult: (PublicCreatorProfileResponse?) -> Unit
) {
    try {
        val response = apiService.getPublicCreatorProfile(creatorId)
        withContext(Dispatchers.Main) {
            // An error status gives null, the same value a thrown exception gives.
            onResult(if (response.isSuccessful) response.body() else null)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onResult(null) }
    }
}
