package com.pellavio.app.ui

import com.pellavio.app.FcmMessageBus

/**
 * Neue Handshake-Vorschläge aus dem [FcmMessageBus] weiterreichen, direkt an
 * [MainViewModel._incomingHandshakeRenew].
 */
internal suspend fun MainViewModel.listenForHandshakeRenewRequests() {
    // Every emitted map reaches the collector, which consumes it before parsing.
    FcmMessageBus.handshakeRenewRequests.collect(HandshakeRenewCollector(this))
}
