/*
 * Asks the API for pending contact requests and publishes only the first one as
 * _incomingContactRequest. A failed response or an empty list leaves the current value unchanged,
 * and exceptions are logged rather than thrown.
 */
package com.pellavio.app.ui

import timber.log.Timber

// Prueft, ob ausstehende Kontaktanfragen vorliegen, und zeigt die erste davon an
internal class LoadPendingContactRequests(private val model: MainViewModel) {
    suspend fun run() {
        try {
            val response = model.apiService.getPendingContacts()
            if (response.isSuccessful) {
                // A null body counts as no pending requests.
                val pending = response.body() ?: emptyList()
                if (pending.isNotEmpty()) {
                    val first = pending.first()
                    model._incomingContactRequest.value = IncomingRequest(
                        fromFakeNumber = first.fromFakeNumber,
                        fromName = first.fromName ?: first.fromFakeNumber,
                        contactEntryId = first.contactEntryId
                    )
                    Timber.tag("Contacts").d("${pending.size} ausstehende Kontaktanfragen geladen.")
                }
            }
        } catch (e: Exception) {
            Timber.tag("Contacts").e(e, "Pending requests check failed")
        }
    }
}
