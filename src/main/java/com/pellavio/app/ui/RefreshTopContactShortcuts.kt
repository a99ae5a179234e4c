/*
 * Rebuilds the top contact shortcuts from contacts sorted by recency, all groups and the recent
 * chat ids fetched with the argument 50.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.flow.first

internal class RefreshTopContactShortcuts(
    private val viewModel: MainViewModel,
) {
    suspend fun run() {
        // first() takes only the current snapshot of each flow, so later changes do not refresh
        // the shortcuts.
        val contacts = viewModel.getContactsSortedByRecent().first()
        val groups = viewModel.groupDao.getAllGroups().first()
        val recentIds = viewModel.messageDao.getRecentChatIds(50)
        viewModel.shortcutHelper.refreshTopContactShortcuts(contacts, groups, recentIds)
    }
}
