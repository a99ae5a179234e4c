package com.pellavio.app.ui

import com.pellavio.app.FcmMessageBus

/**
 * Baut den [FcmMessageBus]-Collector für Anruf-Abbrüche des Gegenübers auf.
 */
internal suspend fun MainViewModel.listenForCallCancellations() {
    // Suspends while collecting, so the calling coroutine is occupied meanwhile.
    FcmMessageBus.callCancelledCallerIds.collect(CallCancelledCollector(this))
}
