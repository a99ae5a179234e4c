/*
 * Removes a contact: a server delete whose exceptions are only logged, then local removal of its
 * messages, polls, statuses and row, then shortcut updates, then a Main-thread step.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.ContactEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Server delete (best-effort), then local purge, then shortcut refresh.
 */
internal suspend fun MainViewModel.deleteContact(contact: ContactEntity) {
    try {
        apiService.deleteContactByPartner(contact.userId)
    } catch (e: Exception) {
        Timber.tag("MainViewModel").w("deleteContact server: ${e.message}")
    }
    // Local clearing runs even if the server call threw, so the contact always disappears locally.
    messageDao.clearMessagesForChat(contact.userId)
    pollDao.clearPollsForUser(contact.userId)
    statusDao.deleteStatusesForUser(contact.userId)
    contactDao.delete(contact)
    shortcutHelper.disableShortcut(contact.userId)
    try {
        // first() takes one snapshot of each flow rather than collecting later updates.
        val contacts = getContactsSortedByRecent().first()
        val groups = groupDao.getAllGroups().first()
        val chatIds = messageDao.getRecentChatIds(50)
        shortcutHelper.refreshTopContactShortcuts(contacts, groups, chatIds)
    } catch (e: Exception) {
        // Shortcut refresh failures are ignored.
    }
    withContext(Dispatchers.Main) {
        _deleteContactMainImpl()
    }
}
