package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Tells the partner (or the group) that this user is typing. The receiver clears the indicator
 * by itself after a few seconds, so while typing goes on one event every 3 seconds is enough.
 */
fun MainViewModel.sendTypingEvent(contactId: String) {
    val now = System.currentTimeMillis()
    val last = lastTypingSentAt[contactId] ?: 0L
    if (now - last < TYPING_EVENT_INTERVAL_MS) return
    lastTypingSentAt[contactId] = now
    viewModelScope.launch { SendTypingEventBlock(this@sendTypingEvent, contactId).run() }
}

private const val TYPING_EVENT_INTERVAL_MS = 3_000L
