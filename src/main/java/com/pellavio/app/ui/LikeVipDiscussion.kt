/*
 * Sends a like request for one VIP discussion and, on success, stores the returned liked flag and
 * like count in the matching entry of the discussion list; exceptions are only logged.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipDiscussionResponse
import timber.log.Timber

internal suspend fun likeVipDiscussion(viewModel: MainViewModel, discussionId: String) {
        try {
            val response = viewModel.apiService.likeVipDiscussion(discussionId)
            if (response.isSuccessful) {
                val body = response.body()
                // A null body or non-Boolean liked value counts as false; a Double count such as
                // 4.0 becomes 4, and a missing count gives 0.
                val liked = body?.get("liked") as? Boolean ?: false
                // likes_count may arrive as Double or Int
                val count = (body?.get("likes_count") as? Double)?.toInt()
                    ?: (body?.get("likes_count") as? Int) ?: 0
                viewModel._vipDiscussions.value = viewModel._vipDiscussions.value.map {
                    if (it.id == discussionId) it.copy(likesCount = count, liked = liked) else it
                }
            }
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("likeVipDiscussion fehlgeschlagen: ${e.message}")
        }
    }
