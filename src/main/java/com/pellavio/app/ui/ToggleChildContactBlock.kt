/*
 * Parses the child's cached blocked list from a JSON array, adds or removes one contact, and sends
 * the whole list to the server; the cache changes only from the server's reply.
 */
package com.pellavio.app.ui

import com.google.gson.Gson
import com.pellavio.app.data.network.ChildPermissionsUpdateRequest

/**
 * Kontaktsperre für ein Kind umschalten.
 *
 * Aktuelle blockierte Kontakte werden als JSON-Array geladen, dann wird [contactId]
 * hinzugefügt oder entfernt und der Server aktualisiert.
 */
internal suspend fun MainViewModel.toggleChildContactBlock(childId: String, block: Boolean, contactId: String) {
    // If no permissions are cached for the child, nothing is sent and no message is shown.
    val currentPerms = _childPermissionsMap.value[childId] ?: return
    val currentBlocked: MutableList<String> = try {
        if (currentPerms.contactBlockedIds != null) {
            Gson().fromJson(currentPerms.contactBlockedIds, Array<String>::class.java).toMutableList()
        } else {
            mutableListOf()
        }
    } catch (e: Exception) {
        // JSON that cannot be parsed is treated as an empty list.
        mutableListOf()
    }

    if (block) {
        // The contains check keeps IDs unique, so blocking a in [a] leaves [a].
        if (!currentBlocked.contains(contactId)) currentBlocked.add(contactId)
    } else {
        currentBlocked.remove(contactId)
    }

    val req = ChildPermissionsUpdateRequest(
        contactBlockedIds = currentBlocked
    )
    try {
        val response = apiService.updateChildPermissions(childId, req)
        if (response.isSuccessful) {
            // A successful reply with no body leaves the cache and the messages unchanged.
            val updatedPerm = response.body() ?: return
            _childPermissionsMap.value = _childPermissionsMap.value + (childId to updatedPerm)
            _familyMessage.value = if (block) "Kontakt gesperrt" else "Kontakt freigegeben"
        } else {
            _familyError.value = "Fehler beim Aktualisieren (${response.code()})"
        }
    } catch (e: Exception) {
        _familyError.value = "Netzwerkfehler: ${e.message}"
    }
}
