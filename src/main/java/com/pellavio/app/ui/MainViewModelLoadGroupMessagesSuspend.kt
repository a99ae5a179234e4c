package com.pellavio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.loadGroupMessagesSuspend(groupId: String) {
    // ensureGroupE2EE runs on the IO dispatcher, off the caller's thread; the history is
    // decrypted with the sender keys it brings.
    withContext(Dispatchers.IO) {
        ensureGroupE2EE(groupId)
        doLoadGroupMessagesFromServer(groupId, 50, null)
    }
}
