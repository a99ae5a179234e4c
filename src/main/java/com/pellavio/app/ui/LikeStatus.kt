/*
 * Sends a like request for a status, records the server's liked answer in the liked-ID set,
 * restores the prior state if the call throws, and always drops the ID from the pending set.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.update

internal suspend fun likeStatus(viewModel: MainViewModel, statusId: String, wasLiked: Boolean) {
    // Kept when the response fails.
    var finalLiked = wasLiked
    try {
        val response = viewModel.apiService.likeStatus(statusId)
        if (response.isSuccessful) {
            val body = response.body()
            finalLiked = body?.get("liked") as Boolean? ?: false
        }
        viewModel._likedStatusIds.update { current ->
            if (finalLiked) current + statusId else current - statusId
        }
    } catch (e: Exception) {
        // Restore the state from before the request
        viewModel._likedStatusIds.update { current ->
            if (wasLiked) current + statusId else current - statusId
        }
    } finally {
        viewModel._pendingLikeIds.remove(statusId)
    }
}
