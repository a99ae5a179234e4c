/*
 * Redeems an invite token with the server; on success it adds the creator as a contact and reloads
 * contacts, and failures become a message string instead of throwing.
 */
package com.pellavio.app.ui

import org.json.JSONObject
import timber.log.Timber

/** Null once redeemed (the contact list reloads with the new contact), else the reason it failed. */
internal suspend fun MainViewModel.redeemInviteToken(token: String, creatorFakeNumber: String?): String? {
    try {
        val resp = apiService.redeemInvite(token)
        if (resp.isSuccessful) {
            val body = resp.body()
            // The server's creator number wins and the caller's value is the fallback; with
            // neither, no contact is added.
            val creator = body?.creatorFakeNumber ?: creatorFakeNumber
            if (creator != null) addContact(creator)
            loadContacts()
            Timber.tag("MainViewModel").d("Einladung eingelöst: creator=$creator")
            return null
        }
        return resp.errorBody()?.string()?.let { runCatching { JSONObject(it).optString("detail") }.getOrNull()?.ifBlank { null } }
            ?: "Einladung konnte nicht eingelöst werden (${resp.code()})"
    } catch (e: Exception) {
        Timber.tag("MainViewModel").e("redeemInviteToken fehlgeschlagen: ${e.message}")
        return "Verbindungsfehler: ${e.message}"
    }
}
