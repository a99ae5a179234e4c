package com.pellavio.app.ui

import kotlinx.coroutines.flow.first

/** Aktualisiert die Launcher-Shortcuts der Top-Kontakte aus den aktuellen Daten. */
internal suspend fun MainViewModel.refreshShortcuts() {
    // Any failure silently skips the whole shortcut refresh.
    try {
        // first() takes a single snapshot of each flow instead of collecting updates.
        val contacts = getContactsSortedByRecent().first()
        val groups = groupDao.getAllGroups().first()
        val recentChatIds = messageDao.getRecentChatIds(50)
        shortcutHelper.refreshTopContactShortcuts(contacts, groups, recentChatIds)
    } catch (e: Exception) { /* Shortcut-Fehler ignorieren */ }
}
