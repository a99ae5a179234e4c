/*
 * Sends a group's new name and description to the server, then copies them into the locally stored
 * group; any exception is only logged.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope

import com.pellavio.app.data.network.GroupUpdateRequest

import kotlinx.coroutines.launch

import timber.log.Timber

fun MainViewModel.updateGroup(groupId: String, name: String, description: String?) = viewModelScope.launch {
    try {
        apiService.updateGroup(groupId, GroupUpdateRequest(name, description))
        // Without a local row the coroutine ends: the server change stands and nothing is
        // inserted.
        val local = groupDao.getGroupById(groupId) ?: return@launch
        groupDao.insertGroup(local.copy(name = name, description = description))
    } catch (e: Exception) { Timber.tag("MainViewModel").e("updateGroup fehlgeschlagen: ${e.message}") }

}
