/*
 * Changes one member's role in a group on the server and, on success, rewrites that member in the
 * locally cached group-member map. Results reach onResult on the main dispatcher on every path.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.SetMemberRoleRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun MainViewModel.setGroupMemberRole(groupId: String, userId: String, role: String, onResult: (Boolean) -> Unit) {
    try {
        val resp = apiService.setGroupMemberRole(groupId, userId, SetMemberRoleRequest(role))
        if (resp.isSuccessful) {
            // An uncached group maps to an empty list, which is then stored as an empty entry.
            val updatedMembers = (_groupMembers.value[groupId] ?: emptyList()).map {
                if (it.userId == userId) it.copy(role = role) else it
            }
            _groupMembers.value = _groupMembers.value + (groupId to updatedMembers)
            // Callbacks are delivered on the main thread
            withContext(Dispatchers.Main) { onResult(true) }
        } else {
            withContext(Dispatchers.Main) { onResult(false) }
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("setGroupMemberRole fehlgeschlagen: ${e.message}")
        withContext(Dispatchers.Main) { onResult(false) }
    }
}
