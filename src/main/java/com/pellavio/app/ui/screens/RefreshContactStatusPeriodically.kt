/*
 * Refreshes a direct contact's status every 30 seconds for as long as the calling coroutine lives;
 * group and self chats return at once.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.refreshContactStatus
import kotlinx.coroutines.delay

/** Periodic "online" status refresh for direct chats (every 30 s). */
internal suspend fun RefreshContactStatusPeriodically(
    isGroup: Boolean,
    isSelfChat: Boolean,
    viewModel: MainViewModel,
    chatId: String
) {
    if (isGroup || isSelfChat) return
    while (true) {
        // The wait comes first, so the first refresh happens 30 s after start.
        delay(30_000)
        viewModel.refreshContactStatus(chatId)
    }
}
