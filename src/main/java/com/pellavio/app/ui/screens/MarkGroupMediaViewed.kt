/*
 * Records that a group chat's media message was viewed, and does nothing when the message ID is
 * null.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.recordGroupMediaView

internal suspend fun markGroupMediaViewed(
    msgId: String?,
    viewModel: MainViewModel?,
    chatId: String
) {
    msgId?.let { msgId ->
        viewModel!!.recordGroupMediaView(chatId, msgId)
    }
}
