/*
 * Adds members to a group on the server, reloads the member list, then raises the locally cached
 * group's memberCount.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.AddMembersRequest
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Mitglieder zu Gruppe hinzufügen.
 */
fun MainViewModel.addGroupMembers(groupId: String, memberIds: List<String>) {
    viewModelScope.launch {
        try {
            apiService.addGroupMembers(groupId, AddMembersRequest(memberIds))
            loadGroupMembers(groupId)
            // If the group is not stored locally, the count update is skipped. Otherwise the count
            // grows by the number of ids sent, so 3 members plus two ids gives 5.
            val local = groupDao.getGroupById(groupId) ?: return@launch
            groupDao.insertGroup(local.copy(memberCount = local.memberCount + memberIds.size))
        } catch (e: Exception) {
            Timber.tag("MainViewModel").e("addGroupMembers fehlgeschlagen: ${e.message}")
        }
    }
}
