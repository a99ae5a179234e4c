package com.pellavio.app.ui

/** Meldet, dass die Diskussionsantwort angelegt wurde. */
suspend fun createDiscussionReplyDone3(
    onDone: (Boolean) -> Unit
) {
    // Always reports success. Takes no input and never suspends.
    onDone(true)
}
