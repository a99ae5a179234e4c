/*
 * Asks the backend to start a stream and, on success, puts a live entry for the current creator at
 * the top of the VIP feed and flags the profile as streaming. The callback gets the outcome on the
 * main thread, false on any exception.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.CreatorContentResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.startStream(onResult: (Boolean) -> Unit) {
    try {
        val response = apiService.startStream()
        if (response.isSuccessful) {
            val currentProfile = _creatorProfile.value
            if (currentProfile != null) {
                // The title falls back from name to username to "Creator".
                val liveEntry = CreatorContentResponse(
                    id = "live_${currentProfile.id}",
                    creatorId = currentProfile.id,
                    title = "${currentProfile.name ?: currentProfile.username ?: "Creator"} ist jetzt LIVE",
                    mediaType = "live",
                    creatorName = currentProfile.name,
                    creatorUsername = currentProfile.username,
                    creatorProfileImageUrl = currentProfile.profileImageUrl,
                    isCreatorOnline = true
                )
                // Drops any earlier live entry from this creator, so repeated starts keep exactly
                // one at the front.
                _vipFeed.value = listOf(liveEntry) + _vipFeed.value.filter { it.mediaType != "live" || it.creatorId != currentProfile.id }
            }
            // With no profile loaded, this stays null and the feed is untouched.
            _creatorProfile.value = currentProfile?.copy(isStreaming = true)
        }
        withContext(Dispatchers.Main) { onResult(response.isSuccessful) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onResult(false) }
    }
}
