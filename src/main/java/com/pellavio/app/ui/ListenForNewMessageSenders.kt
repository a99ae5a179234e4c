package com.pellavio.app.ui

import com.pellavio.app.FcmMessageBus

/** Baut den [FcmMessageBus]-Collector (Nachladen pro Absender) auf; kehrt nicht zurück. */
internal suspend fun MainViewModel.listenForNewMessageSenders() {
    // Each sender ID emitted on the bus triggers one reload here.
    FcmMessageBus.newMessageSenderIds.collect(NewMessageSenderCollector(this))
}
