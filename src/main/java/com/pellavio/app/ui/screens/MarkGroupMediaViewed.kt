package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

private fun markGroupMediaViewed(
    msgId: String?,
    viewModel: MainViewModel?,
    chatId: String
) {
    // A null msgId records nothing; otherwise viewModel must be non-null.
    msgId?.let { msgId ->
        viewModel!!.recordGroupMediaView(chatId, msgId)
    }
}
