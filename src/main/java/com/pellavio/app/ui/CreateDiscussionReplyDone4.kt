package com.pellavio.app.ui

/** Meldet, dass die Diskussionsantwort nicht angelegt wurde. */
suspend fun createDiscussionReplyDone4(
    onDone: (Boolean) -> Unit
) {
    // Always reports failure regardless of context. Never suspends.
    onDone(false)
}
