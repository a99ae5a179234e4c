/*
 * Posts a reply to a VIP discussion and then updates local state. It appends the returned reply to
 * the reply list and raises that discussion's repliesCount by one. The outcome goes to onDone on
 * the main dispatcher.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.VipDiscussionReplyCreate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun MainViewModel.createDiscussionReply(
    discussionId: String,
    content: String,
    onDone: (Boolean) -> Unit,
) {
    try {
        val response = apiService.createDiscussionReply(
            discussionId,
            VipDiscussionReplyCreate(content),
        )
        if (response.isSuccessful) {
            response.body()?.let { reply ->
                _vipDiscussionReplies.value = _vipDiscussionReplies.value + reply
            }
            // Only isSuccessful gates this step, so the count rises even when the body is null,
            // for example from 4 to 5.
            _vipDiscussions.value = _vipDiscussions.value.map {
                if (it.id == discussionId) it.copy(repliesCount = it.repliesCount + 1) else it
            }
            withContext(Dispatchers.Main) { onDone(true) }
        } else {
            withContext(Dispatchers.Main) { onDone(false) }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("createDiscussionReply fehlgeschlagen: ${e.message}")
        // A thrown exception is logged and reported as false.
        withContext(Dispatchers.Main) { onDone(false) }
    }
}
