/*
 * Loads a group's members into the _groupMembers map under groupId, keeping other groups' lists.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.loadGroupMembers(groupId: String) {
    try {
        val response = apiService.getGroupMembers(groupId)
        if (response.isSuccessful) {
            // A null body stores an empty list for this group, replacing any earlier member list.
            _groupMembers.value = _groupMembers.value + (groupId to (response.body() ?: emptyList()))
        }
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("loadGroupMembers fehlgeschlagen: ${e.message}")
    }
}
