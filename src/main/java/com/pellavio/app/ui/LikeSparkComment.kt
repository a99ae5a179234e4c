/*
 * Sends a like request for one spark comment and, only when the response succeeds, copies the
 * returned liked flag and like count into the matching list entry; exceptions are logged and leave
 * the list unchanged.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.SparkCommentResponse
import timber.log.Timber

internal suspend fun likeSparkComment(viewModel: MainViewModel, commentId: String) {
    try {
        val response = viewModel.apiService.likeSparkComment(commentId)
        if (response.isSuccessful) {
            val body = response.body()
            // A null body or a non-Boolean liked value counts as false.
            val liked = body?.get("liked") as? Boolean ?: false
            // likes_count may arrive as Double or Int
            val count = (body?.get("likes_count") as? Double)?.toInt()
                ?: (body?.get("likes_count") as? Int) ?: 0
            viewModel._sparkComments.value = viewModel._sparkComments.value.map {
                if (it.id == commentId) it.copy(likesCount = count, liked = liked) else it
            }
        }
    } catch (e: Exception) {
        Timber.tag("LETHE_SPARK").e("likeSparkComment: ${e.message}")
    }
}
