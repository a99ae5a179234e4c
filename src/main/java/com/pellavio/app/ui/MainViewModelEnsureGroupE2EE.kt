/*
 * Makes sure a group has sender keys. If none is stored for the current user, it creates and
 * distributes one, then fetches and stores the group's sender keys.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.sync.withLock
import timber.log.Timber

// ══════════════════════════════════════════════════════════════════
// Sender-Keys für Gruppe sicherstellen
// ══════════════════════════════════════════════════════════════════

internal suspend fun MainViewModel.ensureGroupE2EE(groupId: String) {
    val me = _currentUser.value ?: return
    // The lock stops concurrent calls from generating two own keys for the same group.
    groupSenderKeyMutex.withLock {
        val myKey = groupSenderKeyDao.getKey(groupId, me.userId)
        if (myKey == null) {
            Timber.tag("LETHE_E2EE").d("Kein eigener Sender-Key für $groupId – generiere neuen…")
            generateAndDistributeGroupSenderKey(groupId)
        }
    }
    fetchAndStoreGroupSenderKeys(groupId)
}
