/*
 * Fetches a thread's messages, makes their author image and media URLs absolute, and publishes
 * them through loadVipThreadMessagesUpdate on the Main dispatcher.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun MainViewModel.loadVipThreadMessages(threadId: String) {
    try {
        val response = apiService.getThreadMessages(threadId)
        if (response.isSuccessful) {
            // A blank URL becomes null and is not passed to toAbsoluteUrl.
            val resolved = (response.body() ?: emptyList()).map { msg ->
                msg.copy(
                    authorProfileImageUrl = msg.authorProfileImageUrl
                        ?.takeIf { it.isNotBlank() }?.let { toAbsoluteUrl(it) },
                    mediaUrl = msg.mediaUrl
                        ?.takeIf { it.isNotBlank() }?.let { toAbsoluteUrl(it) }
                )
            }
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                loadVipThreadMessagesUpdate(resolved)
            }
        }
    } catch (e: Exception) {
        // An exception is only logged, and the earlier messages stay in place.
        Timber.tag("MainViewModel").e("loadVipThreadMessages: ${e.message}")
    }
}
