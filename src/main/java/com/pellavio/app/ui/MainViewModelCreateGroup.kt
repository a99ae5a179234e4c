/*
 * Creates a group from a name and member ids. It then reloads the groups, fetches the members'
 * user ids and public keys, and passes them with the new group id to MarkGroupReady. Failures only
 * set _statusMessage.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.GroupCreateRequest

internal suspend fun MainViewModel.createGroup(name: String, memberIds: List<String>) {
    try {
        val response = apiService.createGroup(
            GroupCreateRequest(name, memberIds)
        )
        if (response.isSuccessful) {
            _statusMessage.value = "Gruppe '$name' wird eingerichtet…"
            // Die neue Gruppe erscheint in der Liste; ihre Sender-Keys werden verteilt, dann ist sie bereit.
            val groupId = response.body()?.id?.takeIf { it.isNotBlank() } ?: return
            loadGroups()
            // A null members body becomes an empty list.
            val members = apiService.getGroupMembers(groupId).body().orEmpty()
            MarkGroupReady(this, members.map { mapOf("user_id" to it.userId, "public_key" to it.publicKey) }, groupId).run()
        } else {
            _statusMessage.value = "Fehler beim Erstellen der Gruppe."
        }
    } catch (e: Exception) {
        _statusMessage.value = "Netzwerkfehler: ${e.message}"
    }
}
