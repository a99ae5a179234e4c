/*
 * Sends the answer to a pending contact request and, only on an HTTP success, clears that request
 * and posts a status message; a thrown exception is only logged and leaves all state unchanged.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.ContactResponseAction
import kotlinx.coroutines.launch
import timber.log.Timber

fun MainViewModel.respondToContactRequest(entryId: String, action: String) {
    viewModelScope.launch {
        try {
            val resp = apiService.respondToContactRequest(ContactResponseAction(entryId, action))
            if (resp.isSuccessful) {
                _incomingContactRequest.value = null
                // Any action other than exactly "accept" counts as a rejection, so "Accept" would
                // show the decline text and skip the contact reload.
                _statusMessage.value = if (action == "accept") {
                    "Kontakt hinzugefügt"
                } else {
                    "Anfrage abgelehnt"
                }
                if (action == "accept") {
                    loadContacts()
                }
            }
        } catch (e: Exception) {
            Timber.tag("Contacts").e(e, "Response failed")
        }
    }
}
