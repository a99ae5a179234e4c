/*
 * Fetches the group list and writes each group through insertGroup, keeping the creation and image
 * timestamps of any row already stored. Failures are only logged, so stored groups stay as they
 * were.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.GroupEntity
import timber.log.Timber

suspend fun MainViewModel.loadGroups() {
    try {
        val response = apiService.getGroups()
        if (response.isSuccessful) {
            response.body()?.forEach { g ->
                val existing = groupDao.getGroupById(g.id)
                // New rows get the current time as createdAt and zero for both image timestamps.
                groupDao.insertGroup(GroupEntity(
                    groupId        = g.id,
                    name           = g.name,
                    createdBy      = g.createdBy,
                    memberCount    = g.memberCount,
                    createdAt      = existing?.createdAt ?: System.currentTimeMillis(),
                    // Relative Bild-Pfade werden auf die Server-Adresse erweitert
                    groupImageUrl  = g.groupImageUrl?.let {
                        // A value like /g/1.png gets the fixed server base put in front of it,
                        // while anything starting with http is kept as it is.
                        if (it.startsWith("http")) it
                        else "https://app.example$it"
                    },
                    description    = g.description,
                    imageCheckedAt = existing?.imageCheckedAt ?: 0L,
                    imageUpdatedAt = existing?.imageUpdatedAt ?: 0L,
                ))
            }
        }
    } catch (e: Exception) {
        Timber.tag("Groups").e(e, "loadGroups failed")
    }
}
