package com.pellavio.app.ui

import kotlinx.coroutines.flow.first

// Bereinigt verwaiste PIN-Eintraege fuer Gruppen, die nicht mehr in der lokalen Gruppenliste stehen
internal class LoadPinnedItems(
    private val model: MainViewModel,
    private val storedGroupPins: Set<String>
) {
    suspend fun run() {
        val groupIds = model.groupDao.getAllGroups().first().map { it.groupId }.toSet()
        // Keeps pins whose group still exists locally, e.g. pins {a,b} with groups {b,c} give {b}.
        val cleaned = storedGroupPins.intersect(groupIds)
        // Writes only when a pin was removed.
        if (cleaned != storedGroupPins) {
            model._pinnedGroupIds.value = cleaned
            model.getPinnedPrefs().edit().putStringSet("pinned_groups", cleaned).apply()
        }
    }
}
