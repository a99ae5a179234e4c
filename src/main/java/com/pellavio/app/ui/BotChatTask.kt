/*
 * Registers a bot by its number through the API, stores the returned bot as an accepted contact,
 * and reports the outcome in the status message; exceptions set an error status and are logged.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.local.ContactEntity
import timber.log.Timber

/** Registriert einen Bot-Kontakt über die API und speichert ihn lokal. */
internal suspend fun MainViewModel.botChatTask(botFakeNumber: String) {
    try {
        val resp = apiService.startBotChat(botFakeNumber)
        if (resp.isSuccessful) {
            // A successful response with no body ends quietly, leaving the status unchanged.
            val body = resp.body() ?: return
            // A relative profile image path becomes an absolute URL; no path stays null.
            val imgUrl = body.botProfileImageUrl?.let { toAbsoluteUrl(it) }
            contactDao.insertContact(
                ContactEntity(
                    body.botId,
                    body.botFakeNumber,
                    body.botName,
                    body.botPublicKey,
                    imgUrl,
                    "accepted",
                    true,
                )
            )
            _statusMessage.value = "Bot ${body.botName} hinzugefügt!"
            Timber.tag("Bots").d("Bot-Chat gestartet: ${body.botFakeNumber}")
        } else {
            _statusMessage.value = "Bot nicht gefunden."
        }
    } catch (e: Exception) {
        _statusMessage.value = "Netzwerkfehler: ${e.message}"
        Timber.tag("Bots").e(e, "startBotChat fehlgeschlagen")
    }
}
