/*
 * Sends a like request for one message in a VIP thread and, on success, flips that message's liked
 * flag on the main dispatcher and moves its count by one; the response body is not read and errors
 * are only logged.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipThreadMessageResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun likeVipThreadMessage(viewModel: MainViewModel, threadId: String, messageId: String) {
        try {
            val resp = viewModel.apiService.likeVipThreadMessage(threadId, messageId)
            if (resp.isSuccessful) {
                withContext(Dispatchers.Main) {
                    viewModel._vipThreadMessages.value = viewModel._vipThreadMessages.value.map { msg ->
                        if (msg.id == messageId) {
                            // Example: a liked message with 5 likes becomes unliked with 4.
                            if (msg.isLikedByMe) msg.copy(likesCount = msg.likesCount - 1, isLikedByMe = false)
                            else msg.copy(likesCount = msg.likesCount + 1, isLikedByMe = true)
                        } else msg
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("likeVipThreadMessage: ${e.message}")
        }
    }
