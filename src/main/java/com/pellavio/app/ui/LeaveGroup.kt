/*
 * Asks the server to remove the user from the group and logs a failure as a warning. The local
 * removal then runs with the reason "Gruppe verlassen", whether or not the server call succeeded.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.GroupEntity
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.leaveGroup(group: GroupEntity, userId: String) {
    viewModelScope.launch {
        try {
            apiService.removeGroupMember(group.groupId, userId)
        } catch (e: Exception) {
            Timber.tag("MainViewModel").w("leaveGroup server: ${e.message}")
        }
        handleRemovedFromGroup(group.groupId, "Gruppe verlassen")
    }
}
