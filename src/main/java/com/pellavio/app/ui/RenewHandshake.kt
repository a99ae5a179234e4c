package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import com.pellavio.app.data.local.ContactEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** „Handshake erneuern" im Kontaktmenü: fragt den Kontakt über den Server an. */
fun MainViewModel.renewHandshake(contact: ContactEntity) {
    viewModelScope.launch(Dispatchers.IO) { renewHandshakeBlock(contact) }
}

/**
 * Antwort des Dialogs auf einen eingehenden Vorschlag: beim Annehmen wird das Shared Secret mit dem
 * mitgeschickten Schlüssel des Anfragenden neu abgeleitet, dann geht die Antwort an den Server.
 */
fun MainViewModel.answerHandshakeRenew(request: IncomingHandshakeRenew, accept: Boolean) {
    viewModelScope.launch(Dispatchers.IO) {
        if (accept && request.requesterPublicKey.isNotBlank()) {
            RederiveSharedSecretTask(request.fromUserId, request.requesterPublicKey)()
        }
        respondHandshakeRenew(request.fromUserId, if (accept) "accept" else "decline")
    }
}
