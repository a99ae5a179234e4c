/*
 * Fetches replies for one discussion into _vipDiscussionReplies; an HTTP error or exception only
 * logs and keeps the replies already held.
 */
package com.pellavio.app.ui

import timber.log.Timber

private suspend fun MainViewModel.loadDiscussionReplies(discussionId: String) {
    try {
        val response = apiService.getDiscussionReplies(discussionId)
        if (response.isSuccessful) _vipDiscussionReplies.value = response.body() ?: emptyList()
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadDiscussionReplies fehlgeschlagen: ${e.message}")
    }
}
