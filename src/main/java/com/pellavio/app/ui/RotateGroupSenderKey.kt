/*
 * Deletes every stored sender key for the group, then generates and distributes a new one, then
 * fetches and stores the group's keys.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.rotateGroupSenderKey(groupId: String) {
    groupSenderKeyDao.deleteKeysForGroup(groupId)
    Timber.tag("LETHE_E2EE").d("Key-Rotation: alle Keys für $groupId gelöscht")
    generateAndDistributeGroupSenderKey(groupId)
    fetchAndStoreGroupSenderKeys(groupId)
}
