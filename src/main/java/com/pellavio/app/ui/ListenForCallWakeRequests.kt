package com.pellavio.app.ui

import com.pellavio.app.FcmMessageBus

/**
 * Anruf-Push aus dem [FcmMessageBus] weiterreichen.
 */
internal suspend fun MainViewModel.listenForCallWakeRequests() {
    // The emitted caller ID is used only for logging in the collector.
    FcmMessageBus.callWakeRequests.collect(CallWakeCollector(this))
}
