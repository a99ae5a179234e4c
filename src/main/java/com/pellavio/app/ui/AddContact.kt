/*
 * Sends a contact request for either a plain fake number or an identifier starting with "LID",
 * then sets the user-facing status message from the server's "status" field. A logged-in current
 * user is required; without one, only "Nicht eingeloggt" is set. Error responses and exceptions
 * are also reported through the status message and logged.
 */
package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.network.AddContactRequest
import kotlinx.coroutines.launch

import timber.log.Timber

fun MainViewModel.addContact(fakeNumber: String) {
    viewModelScope.launch {
        val user = _currentUser.value ?: run { _statusMessage.value = "Nicht eingeloggt"; return@launch }
        try {
            // LID- Prefix → Anonymous chat
            val request = if (fakeNumber.startsWith("LID")) {
                // The prefix check is case-sensitive, so "LID…" goes into targetLetheId, while
                // anything else, including "lid…", goes into fakeNumber.
                AddContactRequest(targetLetheId = fakeNumber, myLetheId = user.userId)
            } else {
                AddContactRequest(fakeNumber = fakeNumber, myLetheId = user.userId)
            }
            val response = apiService.addContact(request)
            if (response.isSuccessful) {
                val body = response.body()
                // A missing body or a missing status value falls through to the else branch and is
                // shown as a sent request.
                when (body?.get("status") as String?) {
                    "anonymous_started" -> {
                        // Anonymous chat session created
                        val partnerId = (body?.get("partner_lethe_id") as String?) ?: fakeNumber
                        _statusMessage.value = "Anonymer Chat gestartet: $partnerId"
                        Timber.tag("Contacts").d("Anonymer Chat gestartet: $partnerId")
                    }
                    "reconnected" -> {
                        _statusMessage.value = "Verbindung wiederhergestellt!"
                        Timber.tag("Contacts").d("Kontakt re-verbunden: $fakeNumber")
                        // Messages are loaded only when the server returned a partner_id; without
                        // one, only the status message changes.
                        val partnerId = body?.get("partner_id") as String?
                        if (partnerId != null) loadMessages(partnerId)
                    }
                    else -> {
                        _statusMessage.value = "Kontaktanfrage gesendet!"
                        Timber.tag("Contacts").d("Kontaktanfrage gesendet an: $fakeNumber")
                    }
                }
            } else {
                _statusMessage.value = "Fehler: ${response.code()} - ${response.message()}"
                Timber.tag("Contacts").e("Server Error: ${response.code()}")
            }
        } catch (e: Exception) {
            _statusMessage.value = "Netzwerkfehler: ${e.message}"
            Timber.tag("Contacts").e(e, "Network Error")
        }
    }
}
