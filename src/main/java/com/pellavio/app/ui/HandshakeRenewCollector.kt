/*
 * Converts a handshake-renew push payload into an IncomingHandshakeRenew on the view model,
 * marking the request consumed on the bus first.
 */
package com.pellavio.app.ui

import com.pellavio.app.FcmMessageBus
import kotlinx.coroutines.flow.FlowCollector

/** Neuer Handshake-Vorschlag — direkt an [MainViewModel._incomingHandshakeRenew]. */
internal class HandshakeRenewCollector(
    private val model: MainViewModel
) : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        // Zuerst verbrauchen — unabhängig vom Ausgang der Verarbeitung.
        FcmMessageBus.consumeHandshakeRenew()
        // A payload without from_user_id is dropped, and the bus entry has already been consumed
        // by then.
        val fromUserId = value["from_user_id"] ?: return
        val fromFakeNumber = value["from_fake_number"] ?: ""
        val requesterPublicKey = value["requester_public_key"] ?: ""
        // The display name falls back to fromFakeNumber when from_name is absent.
        model._incomingHandshakeRenew.value = IncomingHandshakeRenew(
            fromUserId = fromUserId,
            fromFakeNumber = fromFakeNumber,
            fromName = value["from_name"] ?: fromFakeNumber,
            requesterPublicKey = requesterPublicKey
        )
    }
}
