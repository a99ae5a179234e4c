/*
 * Holds a handshake renewal's sender id, number, name and the requester's public key.
 */
package com.pellavio.app.ui

data class IncomingHandshakeRenew(
    val fromUserId: String,
    val fromFakeNumber: String,
    val fromName: String,
    val requesterPublicKey: String,
)
