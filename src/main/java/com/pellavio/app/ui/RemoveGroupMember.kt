/*
 * Removes a member from a group on the server and then mirrors the change locally: the stored
 * member count drops, the user leaves the cached member map, and the group's sender keys are
 * rotated.
 */
package com.pellavio.app.ui

import org.json.JSONObject
import timber.log.Timber

internal suspend fun MainViewModel.removeGroupMemberRequest(groupId: String, userId: String) {
    try {
        val resp = apiService.removeGroupMember(groupId, userId)
        if (!resp.isSuccessful) {
            // The error body's "detail" field is used; a missing or non-JSON body makes JSONObject
            // throw, so the text falls back to "Fehler 403" for a 403.
            val msg = try { JSONObject(resp.errorBody()?.string() ?: "").optString("detail", "Fehler ${resp.code()}") } catch (_: Exception) { "Fehler ${resp.code()}" }
            _statusMessage.value = msg
            return
        }
        // The count is lowered only for a locally stored group with members, so it never goes
        // below zero.
        groupDao.getGroupById(groupId)?.takeIf { it.memberCount > 0 }?.let { groupDao.insertGroup(it.copy(memberCount = it.memberCount - 1)) }
        val current = _groupMembers.value.toMutableMap()
        current[groupId] = (current[groupId] ?: emptyList()).filter { it.userId != userId }
        _groupMembers.value = current
        // The removed member knows the old sender keys: the group gets fresh ones.
        rotateGroupSenderKey(groupId)
    } catch (e: Exception) {
        // Network or DAO failures are only logged, with no status message.
        Timber.tag("MainViewModel").e("removeGroupMember fehlgeschlagen: ${e.message}")
    }
}
